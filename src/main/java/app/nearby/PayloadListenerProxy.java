package app.nearby;

import android.os.IBinder;

import binder.BinderProxy;

public final class PayloadListenerProxy extends BinderProxy implements AdpcmState {
    public PayloadListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.nearby.internal.connection.IPayloadListener", 1);
    }
}
