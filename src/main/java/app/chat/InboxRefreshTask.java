/*
 * Runs one of several no-argument actions chosen by kind, with first and second holding whatever
 * that action needs and cast back on use. The chat kinds either switch the shown conversation, by
 * writing ChatActivity's static peer fields and calling onRefresh, or open the
 * background-notification dialog. Kind 1 queries the mail inbox over GraphQL, stores the result as
 * MailInbox.inboxState and posts the callback to the main thread; kind 2 fetches one message and
 * shows it in a dialog through runOnUiThread. Unknown kinds do nothing, and every call returns
 * Unit.
 */
package app.chat;

import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Hub buttons of the Near chat; kind picks the action. Kind 7: "Discuter" on a nearby peer
 * (first = ChatActivity, second = NearPeer). Kind 8: open a group chat (first = NearGroup,
 * second = ChatActivity). Kind 9: background notifications dialog (first = ChatActivity,
 * second = the "baobab_near_background" prefs). Kind 10: open the chat of a cloud profile
 * (first = ChatActivity, second = PublicProfile). Kinds 1 and 2 belong to the mail inbox.
 */
public final class InboxRefreshTask extends Lambda implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Lambda(0) marks this as a zero-argument function; note the argument order first, kind,
     * second.
     */
    public InboxRefreshTask(Object first, int kind, Object second) {
        super(0);
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 7: {
                ChatActivity chat = (ChatActivity) this.first;
                NearPeer peer = (NearPeer) this.second;
                // A null id means no conversation can be opened yet, so the toast asks to retry in
                // a second or two instead.
                String peerId = chat.peerIdFor(peer);
                if (peerId == null) {
                    chat.toast("Profil en cours d\u2019\u00e9change\u2026 r\u00e9essayez dans 1\u20132 s");
                } else {
                    chat.openConversation(peerId, peer.displayName, peer);
                }
                break;
            }
            case 8: {
                NearGroup group = (NearGroup) this.first;
                ChatActivity chat = (ChatActivity) this.second;
                // pendingProfileId is cleared before the peer fields are set, then onRefresh
                // redraws with the new conversation. The group: prefix keeps group ids apart from
                // peer ids in currentPeerId.
                ChatActivity.pendingProfileId = null;
                ChatActivity.currentPeerId = "group:" + group.id;
                ChatActivity.currentPeerName = group.name;
                chat.onRefresh.invoke();
                break;
            }
            case 9: {
                ChatActivity chat = (ChatActivity) this.first;
                SharedPreferences prefs = (SharedPreferences) this.second;
                // The rows match ClickHandler2 kind 3: off, 15 mn, 30 mn, 1 h.
                new AlertDialog.Builder(chat.activity)
                        .setTitle("Notifications fond")
                        .setItems(new String[] {"Désactivé", "15 mn", "30 mn", "1 h"}, new ClickHandler2(prefs, 3, chat))
                        .show();
                break;
            }
            case 10: {
                // "Discuter" on a cloud profile (first = ChatActivity, second = PublicProfile).
                ChatActivity chat = (ChatActivity) this.first;
                PublicProfile profile = (PublicProfile) this.second;
                // Same switch as kind 8, except that the conversation key is the profile's bare
                // userId.
                ChatActivity.pendingProfileId = null;
                ChatActivity.currentPeerId = profile.userId;
                ChatActivity.currentPeerName = profile.displayName;
                chat.onRefresh.invoke();
                break;
            }
            case 1:
                // Mail inbox refresh (first = Context, second = the Function0 run on the UI thread after).
                fetchInbox((android.content.Context) this.first, (Function0) this.second);
                break;
            case 2:
                // One mail opened from the inbox panel (first = BrowserActivity, second = its id).
                openMail((BrowserActivity) this.first, (String) this.second);
                break;
            default:
                break;
        }
        return Unit.INSTANCE;
    }

    private static void fetchInbox(android.content.Context ctx, Function0 onDone) {
        // old is the state before this refresh and the fallback for every field that the call
        // cannot fill.
        ChatState old = MailInbox.inboxState;
        ChatState next;
        try {
            org.json.JSONObject payload = new org.json.JSONObject().put("query",
                "query { inbox { emailHint unreadCount messages { id subject from receivedAt isRead summary hasAttachments } } }");
            // An access token about to expire is refreshed first; a refused call still gets one refresh and retry.
            MailApi.refreshSession(ctx, false);
            // A GraphqlOk carries data; any other result is handled as a GraphqlFail with a kind
            // and a message.
            GraphqlResult result = MailApi.graphqlFetch(ctx, payload, false);
            if (result instanceof GraphqlOk) {
                org.json.JSONObject inbox = ((GraphqlOk) result).data.optJSONObject("inbox");
                // A response without inbox reads as an empty inbox: signed in, zero unread and no
                // messages.
                if (inbox == null) {
                    inbox = new org.json.JSONObject();
                }
                java.util.List<EmailSummary> list = new java.util.ArrayList<>();
                org.json.JSONArray arr = inbox.optJSONArray("messages");
                // A missing messages array skips the loop; a message missing a field gets
                // optString's empty text or the null default given.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    org.json.JSONObject m = arr.getJSONObject(i);
                    list.add(new EmailSummary(m.optString("id"), m.optString("subject"),
                        MailApi.formatAddress(m.opt("from")), m.optString("receivedAt", null),
                        m.optBoolean("isRead"), m.optString("summary", null), m.optBoolean("hasAttachments")));
                }
                int unread = inbox.optInt("unreadCount", 0);
                // Success replaces the whole state, clears the error and stamps lastCheckedAt with
                // the current time.
                next = new ChatState(true, unread, inbox.optString("emailHint", null), list, null,
                    "Boîte à jour", false, System.currentTimeMillis());
                MailInbox.inboxState = next;
                // The new state is cached first, then the unread notification is shown with the
                // fresh count.
                MailInbox.saveInboxCache(ctx);
                MailInbox.showUnreadNotification(ctx, unread);
            } else {
                GraphqlFail fail = (GraphqlFail) result;
                // An offline failure while old has never been checked loads the disk cache, with
                // old as the fallback, so the last saved inbox still shows.
                if ("offline".equals(fail.kind) && old.lastCheckedAt == null) {
                    old = MailInbox.loadInboxCache(ctx, old);
                }
                // A session failure marks the user signed out; any other failure keeps the old
                // sign-in state, messages and timestamp and shows fail.message.
                next = new ChatState(!"session".equals(fail.kind) && old.signedIn, old.unreadCount, old.emailHint,
                    old.messages, fail.message, null, true, old.lastCheckedAt);
                MailInbox.inboxState = next;
            }
        } catch (Exception e) {
            // Any exception, from building the payload or reading the response, keeps the old
            // values with an offline note.
            MailInbox.inboxState = new ChatState(old.signedIn, old.unreadCount, old.emailHint, old.messages,
                "Hors ligne — boîte en cache locale.", null, true, old.lastCheckedAt);
        }
        // Counted on every path, success or failure, before the callback runs.
        MailInbox.refreshCount++;
        if (onDone != null) {
            // onDone is posted to the main looper because this method does its work on the calling
            // thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(onDone::invoke);
        }
    }

    /**
     * Fetches one message by id and shows it with reply buttons; every outcome ends in a dialog or
     * a toast on the UI thread.
     */
    private static void openMail(BrowserActivity activity, String id) {
        try {
            org.json.JSONObject payload = new org.json.JSONObject()
                .put("query", "query($id: ID!) { message(id: $id) { id subject from to cc bodyHtml bodyText attachments { id filename size } } }")
                .put("variables", new org.json.JSONObject().put("id", id));
            // Same token refresh as fetchInbox before the query.
            MailApi.refreshSession(activity, false);
            GraphqlResult result = MailApi.graphqlFetch(activity, payload, false);
            // A failed query shows the failure's own message as a long toast.
            if (!(result instanceof GraphqlOk)) {
                String message = ((GraphqlFail) result).message;
                activity.runOnUiThread(() -> android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_LONG).show());
                return;
            }
            org.json.JSONObject m = ((GraphqlOk) result).data.optJSONObject("message");
            // A response without a message gives a short toast instead of an empty dialog.
            if (m == null) {
                activity.runOnUiThread(() -> android.widget.Toast.makeText(activity, "Message introuvable", android.widget.Toast.LENGTH_SHORT).show());
                return;
            }
            java.util.List<Attachment> attachments = new java.util.ArrayList<>();
            org.json.JSONArray arr = m.optJSONArray("attachments");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                org.json.JSONObject a = arr.getJSONObject(i);
                // size is null when the field is absent, so that attachment shows no size.
                attachments.add(new Attachment(a.optString("id"), a.optString("filename"), a.has("size") ? a.optInt("size") : null));
            }
            // The requested id is kept when the response omits one.
            MailPreview preview = new MailPreview(m.optString("id", id), m.optString("subject"),
                MailApi.formatAddress(m.opt("from")), MailApi.formatAddress(m.opt("to")), MailApi.formatAddress(m.opt("cc")),
                m.optString("bodyHtml", null), m.optString("bodyText", null), attachments);
            activity.runOnUiThread(() -> {
                StringBuilder text = new StringBuilder();
                text.append("De : ").append(preview.from != null ? preview.from : "").append('\n');
                if (preview.to != null) {
                    text.append("À : ").append(preview.to).append('\n');
                }
                if (preview.cc != null) {
                    text.append("Cc : ").append(preview.cc).append('\n');
                }
                // Plain text wins unless it is null or blank; otherwise the HTML body with its
                // tags stripped, or empty text when there is none.
                text.append('\n').append(preview.bodyText != null && !preview.bodyText.trim().isEmpty()
                    ? preview.bodyText : near.chat.NearMessenger.stripTags(preview.bodyHtml != null ? preview.bodyHtml : ""));
                for (Attachment a : attachments) {
                    text.append("\n📎 ").append(a.filename).append(a.size != null ? " (" + BrowserActivity.formatSize(a.size) + ")" : "");
                }
                // Both reply buttons share ReplyClickListener and differ only by mode 0 or 1;
                // Fermer just closes the dialog.
                new AlertDialog.Builder(activity)
                    .setTitle(preview.subject)
                    .setMessage(text.toString())
                    .setPositiveButton("Répondre", new ReplyClickListener(activity, preview, 0))
                    .setNeutralButton("Répondre à tous", new ReplyClickListener(activity, preview, 1))
                    .setNegativeButton("Fermer", null)
                    .show();
            });
        } catch (Exception e) {
            // Any exception ends in an offline toast.
            activity.runOnUiThread(() -> android.widget.Toast.makeText(activity, "Hors ligne — message indisponible", android.widget.Toast.LENGTH_SHORT).show());
        }
    }
}
