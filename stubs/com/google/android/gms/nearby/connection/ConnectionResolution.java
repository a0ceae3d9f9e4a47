// Stand-in for com.google.android.gms.nearby.connection.ConnectionResolution (Google Play
// services Nearby Connections): the status that ends a connection request.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status status;

    public ConnectionResolution(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
