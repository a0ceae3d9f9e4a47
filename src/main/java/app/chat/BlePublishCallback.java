package app.chat;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

public final class BlePublishCallback extends AdvertiseCallback {

    public final Ble ble;

    public BlePublishCallback(Ble ble) {
        this.ble = ble;
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        this.ble.listener.onConnected("BLE publié (notices joignables)");
    }

    /**
     * A failed advertise start clears the advertising flag (the next start tries again) and is
     * reported through onConnected, with the error code.
     */
    @Override
    public final void onStartFailure(int i) {
        this.ble.advertising = false;
        this.ble.listener.onConnected("BLE pub échouée (" + i + ")");
    }
}
