// Stand-in for com.google.android.gms.nearby.connection.ConnectionInfo (Google Play services
// Nearby Connections): the other side's name, the digits both sides see, and who asked.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
    private final String endpointName;
    private final String authenticationDigits;
    private final boolean incomingConnection;

    public ConnectionInfo(String endpointName, String authenticationDigits, boolean incomingConnection) {
        this.endpointName = endpointName;
        this.authenticationDigits = authenticationDigits;
        this.incomingConnection = incomingConnection;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getAuthenticationDigits() {
        return authenticationDigits;
    }

    public boolean isIncomingConnection() {
        return incomingConnection;
    }
}
