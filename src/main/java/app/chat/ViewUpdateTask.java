package app.chat;

import kotlin.jvm.internal.Intrinsics;

/**
 * kind 0 finishes a write. Any other value sends the hello and the profile photo.
 */
public final class ViewUpdateTask implements Runnable {
    public final int kind;
    public final Ble owner;

    public ViewUpdateTask(Ble bleTransport, int i) {
        this.kind = i;
        this.owner = bleTransport;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Ble bleTransport = this.owner;
                Intrinsics.checkNotNullParameter(bleTransport, "this$0");
                // The flag is reset before the queue is pumped, so the pump runs with no write
                // marked in progress.
                bleTransport.writing = false;
                bleTransport.pumpWriteQueue();
                return;
            default:
                int i = BleGattCallback.DEFAULT_STATUS;
                Ble bleTransport2 = this.owner;
                Intrinsics.checkNotNullParameter(bleTransport2, "this$0");
                bleTransport2.sendHello();
                bleTransport2.sendProfilePhoto();
                return;
        }
    }
}
