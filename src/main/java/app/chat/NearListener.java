package app.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * onConnected also receives status text, such as BLE advertising failures.
 */
public interface NearListener {
    void onConnected(String str);

    void onDisconnected(String str);

    void onAccepted(String str, boolean accepted);

    void onPeersUpdated(List list);

    void onPayload(String str, String str2, String str3);

    void onPeerFound(NearPeer nearPeer);

    void onFilesReady(String str, ArrayList arrayList);
}
