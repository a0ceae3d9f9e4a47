/*
 * Runs the client side of a GATT link to one peer. On connection it requests a 517-byte MTU, then
 * starts service discovery, either from onMtuChanged or at once if the request did not start.
 * After discovery it stores the write characteristic, enables notifications on the notify
 * characteristic and reads it once. Every received value, whether notified or read, goes to
 * Ble.onPacket with the peer address. The callbacks share the manager's per-address maps:
 * discovery fills them and marks a known peer connected, and disconnect removes the client,
 * characteristic and MTU entries.
 */
package app.chat;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * GATT-client callbacks for a connected peer: connection state, MTU
 * negotiation, service discovery and delivery of received packets.
 */
public final class BleGattCallback extends BluetoothGattCallback {
    public static final int DEFAULT_STATUS = 0;
    /**
     * Shared Ble manager: every callback reads or writes its per-address maps, handler and
     * listener, so instances built with the same manager see each other's entries.
     */
    public final Ble manager;

    public BleGattCallback(Ble manager) {
        this.manager = manager;
    }

    /**
     * Only the connected and disconnected states are handled; any other state is ignored here.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Object result;
            try {
                // 517 is the largest ATT MTU a client may ask for. requestMtu returns false when
                // the request is not started, and a thrown exception is captured as a Result
                // failure so the check below treats both the same way.
                result = gatt.requestMtu(517);
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
            // A failed MTU request counts as not started: discover services right away.
            if (!(Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result)) {
                gatt.discoverServices();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // On disconnect, every per-address entry is dropped, so a reconnect starts with no
            // stale client, characteristic or MTU; the peer leaves the radar.
            String peerAddress = gatt.getDevice().getAddress();
            manager.clientGatts.remove(peerAddress);
            manager.clientCharacteristics.remove(peerAddress);
            manager.mtuByAddress.remove(peerAddress);
            // The maps are cleared before the peer is marked disconnected, so the manager holds no
            // client or characteristic for this address by then.
            manager.markPeerDisconnected(peerAddress);
            try {
                // close releases this client. An exception from it is captured and dropped rather
                // than thrown out of the callback.
                gatt.close();
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        // Only a successful negotiation records the MTU. Discovery runs either way so a refused
        // MTU does not stall the link.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Map map = manager.mtuByAddress;
            String address = gatt.getDevice().getAddress();
            // A null address makes this check throw, so no entry is ever stored under a null key.
            Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
            // Stores the value the link settled on, e.g. 517 if the peer accepts the full request,
            // or the smaller value it offered. A later success for the same address overwrites it.
            map.put(address, mtu);
        }
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        // Without the app's service nothing is registered for this peer: no characteristic, no
        // notifications, no hello timestamp and no peer update.
        BluetoothGattService service = gatt.getService(Ble.SERVICE_UUID);
        if (service == null) {
            return;
        }
        String peerAddress = gatt.getDevice().getAddress();
        // The write characteristic is stored under the address in clientCharacteristics. A later
        // discovery for the same address replaces it.
        BluetoothGattCharacteristic write = service.getCharacteristic(Ble.WRITE_CHARACTERISTIC_UUID);
        if (write != null) {
            ConcurrentHashMap concurrentHashMap = manager.clientCharacteristics;
            // Throws if the device has no address, so the map never receives a null key.
            Intrinsics.checkNotNull(peerAddress);
            concurrentHashMap.put(peerAddress, write);
        }
        BluetoothGattCharacteristic notifyChar = service.getCharacteristic(Ble.NOTIFY_CHARACTERISTIC_UUID);
        if (notifyChar != null) {
            // setCharacteristicNotification only routes notifications locally. Writing
            // ENABLE_NOTIFICATION_VALUE to the descriptor below is what asks the peer to send
            // them.
            gatt.setCharacteristicNotification(notifyChar, true);
            BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(Ble.DESCRIPTOR_UUID);
            // writing stays false when the descriptor is missing or its write is refused, so the
            // read below is issued directly instead of waiting for onDescriptorWrite.
            boolean writing = false;
            if (descriptor != null) {
                // From API 33, writeDescriptor takes the value and returns a status code, and only
                // SUCCESS counts as started. Older versions set the value on the descriptor and
                // use the boolean overload.
                if (Build.VERSION.SDK_INT >= 33) {
                    writing = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothStatusCodes.SUCCESS;
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writing = gatt.writeDescriptor(descriptor);
                }
            }
            // A one-time read delivers any value already present through onCharacteristicRead.
            // GATT runs one operation at a time: behind a descriptor write, onDescriptorWrite reads.
            if (!writing) gatt.readCharacteristic(notifyChar);
        }
        long currentTimeMillis = System.currentTimeMillis();
        Long lastHello = (Long) manager.lastHelloAt.get(peerAddress);
        // With no previous entry the last time counts as 0, so the first discovery for an address
        // always passes. A rediscovery 5 s later is skipped; one 21 s later passes the 20000 ms
        // check.
        if (currentTimeMillis - (lastHello != null ? lastHello : 0L) > 20000L) {
            Long sentAt = currentTimeMillis;
            ConcurrentHashMap lastHelloAt = manager.lastHelloAt;
            Intrinsics.checkNotNull(peerAddress);
            // The timestamp is recorded before the task is posted, so a second discovery within 20
            // s does not post it again.
            lastHelloAt.put(peerAddress, sentAt);
            // ViewUpdateTask kind 1 runs on the manager's handler 250 ms later.
            manager.handler.postDelayed(new ViewUpdateTask(manager, 1), 250L);
        }
        ConcurrentHashMap peers = manager.peers;
        NearPeer peer = (NearPeer) peers.get(peerAddress);
        // Only addresses already present in peers are updated; discovery never creates a peer
        // entry here.
        if (peer != null) {
            Intrinsics.checkNotNull(peerAddress);
            // The copy keeps the first four properties of the stored peer (mask 15) and passes
            // true as the fifth. The rebuilt list then goes to the listener.
            peers.put(peerAddress, NearPeer.copy(peer, null, null, null, true, 15));
            List list = manager.buildPeerList();
            manager.listener.onMessagesLoaded(list);
            String previousId = peer.userId;
            // User ids starting with "pending:" or "ble:" are placeholders, not resolved ids, so
            // notifyNewPeer runs only for a real id.
            if (!StringsKt.startsWith(previousId, "pending:", false) && !StringsKt.startsWith(previousId, "ble:", false)) {
                manager.notifyNewPeer(previousId, peer.displayName);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Runs whatever the write status was, so the one-time read of the notify characteristic
        // still happens if enabling notifications failed.
        gatt.readCharacteristic(descriptor.getCharacteristic());
    }

    /**
     * Older Android versions deliver notifications here, with the value taken from the
     * characteristic itself. Newer ones call the three-argument overload below.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        String peerAddress = gatt.getDevice().getAddress();
        // Without an address the packet cannot be attributed to a peer, so it is dropped.
        if (peerAddress == null) {
            return;
        }
        byte[] value = characteristic.getValue();
        if (value != null) {
            Ble.onPacket(manager, value, peerAddress);
        }
    }

    /**
     * Newer Android versions pass the notified bytes directly, so the characteristic's stored
     * value is not consulted.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        String peerAddress = gatt.getDevice().getAddress();
        if (peerAddress == null) {
            return;
        }
        Ble.onPacket(manager, value, peerAddress);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Intrinsics.checkNotNullParameter(gatt, "gatt");
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        // Failed reads are ignored with no retry. Only a successful read reaches onPacket.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String peerAddress = gatt.getDevice().getAddress();
            if (peerAddress == null) {
                return;
            }
            byte[] value = characteristic.getValue();
            if (value != null) {
                Ble.onPacket(manager, value, peerAddress);
            }
        }
    }
}
