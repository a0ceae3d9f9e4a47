/*
 * Defers one step for a Ble object until run is called, with kind choosing the step.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

/**
 * kind 0 finishes a write. Any other value sends the hello and the profile photo.
 */
public final class ViewUpdateTask implements Runnable {
    public final int kind;
    public final Ble owner;

    public ViewUpdateTask(Ble bleTransport, int kind) {
        this.kind = kind;
        this.owner = bleTransport;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Ble bleTransport = this.owner;
                Intrinsics.checkNotNullParameter(bleTransport, "this$0");
                // The writing flag is cleared before pumpWriteQueue is called.
                bleTransport.writing = false;
                bleTransport.pumpWriteQueue();
                return;
            default:
                int status = BleGattCallback.DEFAULT_STATUS;
                Ble ble = this.owner;
                Intrinsics.checkNotNullParameter(ble, "this$0");
                ble.sendHello();
                // The hello goes out before the profile photo.
                ble.sendProfilePhoto();
                return;
        }
    }
}
