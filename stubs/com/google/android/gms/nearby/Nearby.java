// Stand-in for com.google.android.gms.nearby.Nearby (Google Play services Nearby): every call of
// getConnectionsClient gives a new device on the in-process air (see connection/Air.java).
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.Air;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return Air.newClient(context);
    }
}
