/*
 * Runnable that finishes a voice-note send after a cloud attempt. It clears the reply target and,
 * on a failure not related to the file, tries to resend the recording over BLE through the host
 * activity. It then shows a toast and reopens the conversation. The last argument to
 * showConversation is false only when the BLE send returns a message.
 */
package app.chat;

import com.nordevex.baobab.NearRuntime;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class VoiceSendTask implements Runnable {
    public final CloudResult result;
    public final ChatActivity screen;
    public final String peerId;
    public final String titleName;
    public final String filePath;
    public final String caption;
    public final long durationMs;

    public VoiceSendTask(CloudResult nodeResult, ChatActivity chatScreen, String peerId, String titleName, String filePath, String caption, long durationMs) {
        this.result = nodeResult;
        this.screen = chatScreen;
        this.peerId = peerId;
        this.titleName = titleName;
        this.filePath = filePath;
        this.caption = caption;
        this.durationMs = durationMs;
    }

    @Override
    public final void run() {
        String peerId = this.peerId;
        CloudResult result = this.result;
        // The result, screen, title and caption must be non-null or an exception is thrown. peerId
        // and filePath are not checked here.
        Intrinsics.checkNotNullParameter(result, "$r");
        ChatActivity screen = this.screen;
        Intrinsics.checkNotNullParameter(screen, "this$0");
        String titleName = this.titleName;
        Intrinsics.checkNotNullParameter(titleName, "$titleName");
        String caption = this.caption;
        Intrinsics.checkNotNullParameter(caption, "$caption");
        NearMessage sent = null;
        // The reply target is cleared before branching, so it is gone even if the BLE retry
        // fails.
        ChatActivity.replyTo = null;
        boolean ok = result.ok;
        String message = result.message;
        // On a failure not caused by the file itself, try sending the voice note over BLE
        if (!ok && !StringsKt.contains(message, "file", true)) {
            AppCompatActivity host = screen.activity;
            NearRuntime runtime;
            // BLE is tried only when the host activity implements NearRuntime and returns a BLE
            // instance. Otherwise sent stays null.
            if (host instanceof NearRuntime) {
                runtime = (NearRuntime) host;
            } else {
                runtime = null;
            }
            if (runtime != null) {
                Ble nearBle = runtime.nearBleOrNull();
                if (nearBle != null) {
                    String filePath = this.filePath;
                    File file = new File(filePath);
                    String name = new File(filePath).getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // The recording is sent as audio with type audio/mp4, using the file's own
                    // name and the caption.
                    sent = nearBle.sendFile(peerId, file, "audio", "audio/mp4", name, caption);
                }
            }
            if (sent != null) {
                screen.toast("Vocal envoi BLE · " + ChatActivity.formatDuration(this.durationMs) + "…");
                screen.showConversation(peerId, titleName, false);
            } else {
                // When no BLE send happened, the original failure message is shown.
                screen.toast(message);
                screen.showConversation(peerId, titleName, true);
            }
        } else {
            // On success this shows the result's message, the same as on a file-related failure.
            screen.toast(message);
            screen.showConversation(peerId, titleName, true);
        }
    }
}
