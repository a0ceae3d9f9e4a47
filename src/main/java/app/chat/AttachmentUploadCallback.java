package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Result of the cloud upload of an attachment, called from the upload worker. SendFileTask, on
 * the UI thread, shows it or falls back to BLE.
 */
public final class AttachmentUploadCallback extends Lambda implements Function1 {
    public final ChatActivity chat;
    public final String peerId;
    public final String path;
    public final String kind;
    public final String mime;
    public final String name;

    public AttachmentUploadCallback(ChatActivity chat, String peerId, String path, String kind, String mime, String name) {
        super(1);
        this.chat = chat;
        this.peerId = peerId;
        this.path = path;
        this.kind = kind;
        this.mime = mime;
        this.name = name;
    }

    @Override
    public final Object invoke(Object result) {
        this.chat.activity.runOnUiThread(new SendFileTask((CloudResult) result, this.chat, this.peerId, this.path, this.kind, this.mime, this.name));
        return Unit.INSTANCE;
    }
}
