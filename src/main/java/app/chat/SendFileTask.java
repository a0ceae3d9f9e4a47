/*
 * Runs after a cloud send of a local file, using the result and file details captured by the
 * constructor. It clears the reply target, then either accepts the cloud outcome or, on failure,
 * retries the file over BLE through the host activity's NearRuntime. In both cases it shows a
 * toast and reopens the peer's chat.
 */
package app.chat;

import com.nordevex.baobab.NearRuntime;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SendFileTask implements Runnable {
    public SendFileTask(CloudResult r, ChatActivity owner, String peerId, String local, String kind, String mime, String name) {
        this.r = r; this.owner = owner; this.peerId = peerId; this.local = local; this.kind = kind; this.mime = mime; this.name = name;}
    @Override
    public final void run() {
        CloudResult r = this.r;
        // Each captured value is null-checked before any state changes, so a null argument throws
        // here and leaves replyTo as it was.
        Intrinsics.checkNotNullParameter(r, "$r"); ChatActivity owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        String peerId = this.peerId;
        Intrinsics.checkNotNullParameter(peerId, "$peerId");
        String local = this.local;
        Intrinsics.checkNotNullParameter(local, "$local");
        String kind = this.kind;
        Intrinsics.checkNotNullParameter(kind, "$kind");
        String mime = this.mime;
        Intrinsics.checkNotNullParameter(mime, "$mime");
        String name = this.name;
        Intrinsics.checkNotNullParameter(name, "$name");
        ChatActivity.companion.getClass();
        ChatActivity.replyTo = null;
        // A success, or a failure message containing "file" in any letter case, ends here without
        // a BLE attempt.
        if (r.ok || StringsKt.contains(r.message, "file", true)) {
            owner.showToast(r.message);
            String dn = ChatActivity.currentPeerName;
            owner.openChat(peerId, dn != null ? dn : "Ami", true);
            return;
        }
        NearMessage transfer = null;
        androidx.appcompat.app.AppCompatActivity host = owner.activity;
        NearRuntime runtime;
        // The BLE path needs the host to be a NearRuntime with a Ble available; otherwise transfer
        // stays null and the cloud message is shown.
        if (host instanceof NearRuntime) {
            runtime = (NearRuntime) host;
        } else {
            runtime = null;
        }
        if (runtime != null) {
            Ble ble = runtime.nearBleOrNull();
            if (ble != null) {
                File file = new File(local);
                transfer = ble.sendFile(peerId, file, kind, mime, name, null);
            }
        }
        owner.showToast(transfer != null ? "Envoyé BLE" : r.message);
        String dn = ChatActivity.currentPeerName;
        // The last flag is true only when no BLE transfer was returned, and "Ami" is used when no
        // peer name is known.
        owner.openChat(peerId, dn != null ? dn : "Ami", transfer == null);
    }
    public final CloudResult r;
    public final ChatActivity owner;
    public final String peerId;
    public final String local;
    public final String kind;
    public final String mime;
    public final String name;
}
