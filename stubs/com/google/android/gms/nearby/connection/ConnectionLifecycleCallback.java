// Stand-in for com.google.android.gms.nearby.connection.ConnectionLifecycleCallback (Google Play
// services Nearby Connections): told of a connection offered, its result, and its end.
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {
    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution resolution);

    public abstract void onDisconnected(String endpointId);
}
