/*
 * Turns BLE scan hits into chat peers and opens a GATT client connection to each new device. A
 * scan result is skipped when the device or its address is missing, or when a GATT client for that
 * address is already kept in the scanner's clientGatts, so repeat results for one device don't
 * reconnect. Otherwise the peer goes into the scanner's shared peers map, the refreshed peer list
 * is pushed to the listener, and only then is connectGatt tried. A failed scan clears the
 * scanner's scanning flag and reports the error code as a status text.
 */
package app.chat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BleScanCallback extends ScanCallback {
    public final Ble scanner;

    public BleScanCallback(Ble ble) {
        this.scanner = ble;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult scanResult) {
        Intrinsics.checkNotNullParameter(scanResult, "result");
        BluetoothDevice device = scanResult.getDevice();
        if (device == null) {
            return;
        }
        String deviceId = device.getAddress();
        if (deviceId == null) {
            return;
        }
        Ble scanner = this.scanner;
        if (scanner.clientGatts.containsKey(deviceId)) {
            return;
        }
        NearStore nearStore = scanner.store;
        // A known endpoint maps to a user id; the friend list is then searched one by one for that
        // id to reuse its display name.
        String userId = nearStore.resolveEndpoint(deviceId);
        String friendName = null;
        if (userId != null) {
            NearFriend friend = null;
            Iterator iterator = nearStore.loadFriends().iterator();
            while (iterator.hasNext()) {
                NearFriend next = (NearFriend) iterator.next();
                if (Intrinsics.areEqual(next.userId, userId)) {
                    friend = next;
                    break;
                }
            }
            if (friend != null) {
                friendName = friend.displayName;
            }
        }
        ConcurrentHashMap peers = scanner.peers;
        // Unmapped devices get a placeholder id of "pending:" plus the address, which
        // PendingTieBreakComparator sorts after identified peers.
        String peerUserId = userId == null ? "pending:".concat(deviceId) : userId;
        String displayName;
        if (friendName == null) {
            String name = device.getName();
            displayName = null;
            // usable only if not blank, short enough and not an encoded id
            if (name != null && !(StringsKt.isBlank(name) || name.length() > 40 || StringsKt.contains(name, "AAAA", false))) {
                displayName = name;
            }
            // A blank name, or one of 41 characters or more, ends up with the fixed default label.
            if (displayName == null) {
                displayName = "Baobab BLE";
            }
        } else {
            displayName = friendName;
        }
        peers.put(deviceId, new NearPeer(deviceId, peerUserId, displayName, "", false));
        List peerList = scanner.buildPeerList();
        scanner.listener.onMessagesLoaded(peerList);
        try {
            // autoConnect is false, so this is a direct connection attempt; the returned handle is
            // recorded under the address, and any exception is swallowed, leaving the peer listed
            // without a client.
            BluetoothGatt gatt = device.connectGatt(scanner.ctx, false, scanner.gattCallback);
            ConcurrentHashMap clientGatts = scanner.clientGatts;
            Intrinsics.checkNotNull(gatt);
            clientGatts.put(deviceId, gatt);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    @Override
    public final void onScanFailed(int errorCode) {
        scanner.scanning = false;
        scanner.listener.onConnected("Scan BLE erreur " + errorCode);
    }
}
