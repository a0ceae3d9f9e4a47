// Stand-in for com.google.android.gms.nearby.connection.ConnectionInfo (Google Play services
// Nearby Connections): the other side's name.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;

    public ConnectionInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
