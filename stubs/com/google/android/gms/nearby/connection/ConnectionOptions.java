// Stand-in for com.google.android.gms.nearby.connection.ConnectionOptions (Google Play services
// Nearby Connections): the options of requestConnection; the air needs none of them.
package com.google.android.gms.nearby.connection;

public final class ConnectionOptions {
    private ConnectionOptions() {
    }

    public static final class Builder {
        public ConnectionOptions build() {
            return new ConnectionOptions();
        }
    }
}
