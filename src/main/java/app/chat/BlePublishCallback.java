package app.chat;

import android.bluetooth.le.AdvertiseCallback;

public final class BlePublishCallback extends AdvertiseCallback {

    public final Ble ble;

    public BlePublishCallback(Ble ble) {
        this.ble = ble;
    }

    /**
     * A failed advertise start is reported through onConnected, with the error code.
     */
    @Override
    public final void onStartFailure(int i) {
        this.ble.listener.onConnected("BLE pub échouée (" + i + ")");
    }
}
