package app.nearby;

import android.os.IBinder;

import binder.BinderProxy;

public final class ConnectionServiceProxy extends BinderProxy {
    public ConnectionServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.nearby.internal.connection.INearbyConnectionService", 1);
    }
}
