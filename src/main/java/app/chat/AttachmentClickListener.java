/*
 * Click handler for a chat attachment: kind 0 opens the file, and any other kind toggles voice
 * playback. When the media is not yet on the device, it shows a download toast and asks
 * NearMessenger.resolveMediaPath to fetch it. It passes a UiMessageLambda built with the same
 * message and chat, which continues once the path is known.
 */
package app.chat;

import android.view.View;

import java.io.File;

import near.chat.NearMessenger;
import kotlin.jvm.internal.Intrinsics;

public final class AttachmentClickListener implements View.OnClickListener {
    public final int kind;
    public final NearMessage message;
    public final ChatActivity chat;

    public AttachmentClickListener(int kind, NearMessage message, ChatActivity chat) {
        this.kind = kind;
        this.message = message;
        this.chat = chat;
    }

    @Override public final void onClick(View view) {
        int kind = this.kind;
        ChatActivity chat = this.chat;
        NearMessage msg = this.message;
        switch (kind) {
            case 0:
                {
                    Intrinsics.checkNotNullParameter(msg, "$msg");
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    if (msg.mediaLocalPath != null) chat.openFile(msg.mediaLocalPath, msg.mime != null ? msg.mime : "*/*");
                    else {
                        // A file received through the cloud is fetched first, then opened.
                        chat.showToast("Téléchargement du fichier…");
                        NearMessenger.resolveMediaPath(chat.activity, chat.store, msg, new UiMessageLambda(2, msg, chat));
                    }
                    return;
                }
            default:
                {
                    Intrinsics.checkNotNullParameter(msg, "$msg");
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    // A stored path is used only if it still names an existing regular file. A
                    // stale path, such as one whose file has been removed, leads to a fresh
                    // download instead of a playback attempt.
                    String p = msg.mediaLocalPath != null && new File(msg.mediaLocalPath).isFile() ? msg.mediaLocalPath : null;
                    if (p != null) chat.togglePlayback(msg.id, p, msg.peerId);
                    else {
                        chat.showToast("Téléchargement du vocal…");
                        NearMessenger.resolveMediaPath(chat.activity, chat.store, msg, new UiMessageLambda(1, msg, chat));
                    }
                    return;
                }
        }
    }
}
