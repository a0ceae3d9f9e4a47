// Stand-in for com.google.android.gms.nearby.connection.Strategy (Google Play services Nearby
// Connections): the topology named in the options. The air lets every device reach every other.
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {
    }
}
