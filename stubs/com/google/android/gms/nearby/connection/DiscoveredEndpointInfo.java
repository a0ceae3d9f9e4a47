// Stand-in for com.google.android.gms.nearby.connection.DiscoveredEndpointInfo (Google Play
// services Nearby Connections): the name an advertiser was found with.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String endpointName;

    public DiscoveredEndpointInfo(String endpointName) {
        this.endpointName = endpointName;
    }

    public String getEndpointName() {
        return endpointName;
    }
}
