package app.chat;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class NearPayloadHandler {
    public final Mesh host;

    public NearPayloadHandler(Mesh nearbyController) {
        this.host = nearbyController;
    }

    /**
     * Only updates whose h equals 1 go further. An id found in filePayloads is an outgoing file;
     * anything else is looked up among incoming payloads.
     */
    public final void handleTransferUpdate(String endpointId, w1.j_2 update) {
        z2.i_2.m(endpointId, "endpointId");
        z2.i_2.m(update, "update");
        if (update.h != 1) {
            return;
        }
        // Removing the entry means each outgoing payload is reported sent at most once. A blank id
        // or peerCanon drops it without notice.
        JSONObject sentHeader = (JSONObject) this.host.filePayloads.remove(Long.valueOf(update.g));
        if (sentHeader != null) {
            String sentId = sentHeader.optString("id");
            String peerCanon = sentHeader.optString("peerCanon");
            z2.i_2.i(sentId);
            if (!u3.m_2.Z0(sentId)) {
                z2.i_2.i(peerCanon);
                if (!u3.m_2.Z0(peerCanon)) {
                    this.host.store.markMessageRead(peerCanon, sentId);
                    this.host.listener.onMessageSent(sentId);
                    this.host.listener.onStatus("Fichier Near envoyé");
                }
            }
            return;
        }
        // The incoming entry is removed before any check, so a later update with the same id is
        // ignored even if this one returns early.
        w1.i_2 payload = (w1.i_2) this.host.incomingPayloads.remove(Long.valueOf(update.g));
        if (payload == null) {
            return;
        }
        // The header is read, not removed, so it stays in place for later payloads from the same
        // endpoint.
        JSONObject header = (JSONObject) this.host.incomingHeaders.get(endpointId);
        if (header == null) {
            return;
        }
        w1.g_2 payloadFile = payload.d;
        if (payloadFile == null) {
            return;
        }
        File file = payloadFile.a;
        if (file == null) {
            return;
        }
        // A missing id is replaced by a random UUID, which then serves as both the message id and
        // the media file key.
        String messageId = header.optString("id", UUID.randomUUID().toString());
        String from = header.optString("from");
        z2.i_2.i(from);
        if (u3.m_2.Z0(from)) {
            return;
        }
        String kind = header.optString("kind", "file");
        String mime = header.optString("mime", "application/octet-stream");
        String senderName = header.optString("name", "Baobab");
        String text = header.optString("text");
        if (u3.m_2.Z0(text)) {
            if (z2.i_2.d(kind, "audio")) {
                text = "🎤 Vocal";
            } else if (z2.i_2.d(kind, "image")) {
                text = "🖼 Photo";
            } else {
                text = "📎 Fichier";
            }
        }
        this.host.registerPeerName(endpointId, from);
        String conversationId = this.host.store.registerEndpointAlias(endpointId, from, senderName);
        z2.i_2.i(mime);
        String extension;
        // The extension depends only on the mime prefix, so image/png is still saved as jpg.
        if (u3.m_2.m1(mime, "image/", false)) {
            extension = "jpg";
        } else if (u3.m_2.m1(mime, "audio/", false)) {
            extension = "m4a";
        } else if (u3.m_2.m1(mime, "video/", false)) {
            extension = "mp4";
        } else {
            extension = "bin";
        }
        Object readResult;
        try {
            readResult = z2.i_2.g0(file);
        } catch (Throwable th) {
            readResult = z2.f_2.q(th);
        }
        byte[] bytes = (byte[]) ((readResult instanceof kotlin.Result.Failure) ? null : readResult);
        if (bytes == null) {
            return;
        }
        z2.i_2.i(messageId);
        // The media file is saved before the duplicate check, so a repeated message still writes
        // its bytes.
        String mediaPath = this.host.store.saveMediaFile(bytes, messageId, extension);
        List conversation = this.host.store.loadConversation(conversationId);
        // skip messages that are already stored
        for (Object message : conversation) {
            if (z2.i_2.d(((NearMessage) message).id, messageId)) {
                return;
            }
        }
        z2.i_2.i(kind);
        String fileName = header.optString("fileName");
        // size falls back to the number of bytes actually read.
        Long size = header.optLong("size", bytes.length);
        this.host.store.storeIncomingMessage(new NearMessage(messageId, conversationId, text, false, "near", 0L, true, false, kind, messageId, mime, fileName, size, mediaPath, null, null, null, conversationId, senderName, null, null, null, false, null, 16367776, null));
        this.host.listener.onPayload(conversationId, text, messageId);
        this.host.listener.onStatus("Fichier Near reçu");
    }
}
