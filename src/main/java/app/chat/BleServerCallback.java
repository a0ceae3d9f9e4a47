/*
 * Serves as the GATT server callback for Ble: writes to Ble.WRITE_CHARACTERISTIC_UUID are handed
 * to Ble.onPacket with the sender's address, and write requests that ask for a reply are answered
 * with status 0. Connection and MTU events keep the service's connectedCentrals and mtuByAddress
 * keyed by device address, and a disconnect clears both entries. All state lives on the Ble
 * instance passed to the constructor, which also owns the gattServer, clientGatts and listener
 * used here.
 */
package app.chat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;
import kotlin.jvm.internal.Intrinsics;

/**
 * Callback serveur GATT : réception des écritures des centrals.
 */
public final class BleServerCallback extends BluetoothGattServerCallback {
    /**
     * Owning Ble instance; its gattServer may be null, so each reply checks it before sending.
     */
    public final Ble service;

    public BleServerCallback(Ble ble) {
        super();
        this.service = ble;
    }

    @Override
    public final void onCharacteristicWriteRequest(BluetoothDevice bluetoothDevice, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        Intrinsics.checkNotNullParameter(bluetoothDevice, "device");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        UUID uuid = characteristic.getUuid();
        Ble.Companion.getClass();
        // Only writes to the write characteristic carry packets; writes to any other
        // characteristic, or with a null value, skip onPacket but are still answered below.
        boolean isWriteCharacteristic = Intrinsics.areEqual(uuid, Ble.WRITE_CHARACTERISTIC_UUID);
        if (isWriteCharacteristic && value != null) {
            String addr = bluetoothDevice.getAddress();
            if (addr == null) {
                return;
            }
            Ble.onPacket(service, value, addr);
        }
        if (responseNeeded) {
            BluetoothGattServer gattServer = service.gattServer;
            if (gattServer != null) {
                // Status 0 is GATT_SUCCESS; the reply carries offset 0 and no value, so the
                // central only learns that the write was accepted.
                gattServer.sendResponse(bluetoothDevice, requestId, 0, 0, null);
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothDevice bluetoothDevice, int status, int newState) {
        Intrinsics.checkNotNullParameter(bluetoothDevice, "device");
        String addr = bluetoothDevice.getAddress();
        // connectedCentrals follows the connects and disconnects.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (addr != null) {
                service.connectedCentrals.add(addr);
            }
            // Only connects are reported.
            service.listener.onConnected("Central BLE lié");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && addr != null) {
            service.connectedCentrals.remove(addr);
            // The negotiated MTU goes with the connection, so a reconnecting central has no
            // mtuByAddress entry until onMtuChanged fires again.
            service.mtuByAddress.remove(addr);
            // A peer still linked through our own GATT client stays on the radar.
            if (!service.clientGatts.containsKey(addr)) {
                service.markPeerDisconnected(addr);
            }
        }
    }

    @Override
    public final void onMtuChanged(BluetoothDevice bluetoothDevice, int mtu) {
        String addr = bluetoothDevice.getAddress();
        if (addr != null) {
            // The last MTU reported for an address wins; the entry is removed again when that
            // central disconnects.
            service.mtuByAddress.put(addr, mtu);
        }
    }

    /** Abonnement d'un central au descripteur 0x2902 de la caractéristique notify. */
    @Override
    public final void onDescriptorWriteRequest(BluetoothDevice bluetoothDevice, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
        if (responseNeeded) {
            BluetoothGattServer gattServer = service.gattServer;
            if (gattServer != null) {
                // Echoes the request's offset and value with status 0, so any descriptor write,
                // including a subscription, is accepted without being stored by this method.
                gattServer.sendResponse(bluetoothDevice, requestId, 0, offset, value);
            }
        }
    }
}
