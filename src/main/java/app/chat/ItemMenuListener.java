/*
 * Handles the taps of a message's long-press dialog and of the reaction picker it opens, one class
 * for both with kind telling them apart. The menu rows map by index to the reaction picker, reply,
 * forward and copy. react() appends the reaction to the stored message and saves the list, sends
 * it to the cloud on a background thread when an API URL is set, and then redraws the conversation
 * with the composer refocused.
 */
package app.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import near.chat.NearMessenger;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.text.StringsKt;

/**
 * Long-press menu of a message (Réagir / Répondre / Transférer / Copier). Kind 0 is that menu;
 * kind 1 is the quick-reaction picker opened by Réagir.
 */
public final class ItemMenuListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final NearMessage msg;
    public final ChatActivity screen;

    public ItemMenuListener(int kind, NearMessage msg, ChatActivity screen) {
        this.kind = kind;
        this.msg = msg;
        this.screen = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        NearMessage msg = this.msg;
        ChatActivity screen = this.screen;
        // In the picker, which indexes quickReactions directly, in the same order used to build
        // the items in case 0.
        if (this.kind == 1) {
            react((String) ChatActivity.quickReactions.get(which));
            return;
        }
        // Rows by index: 0 Réagir, 1 Répondre, 2 Transférer; any other index copies.
        switch (which) {
            case 0: {
                String[] items = (String[]) ChatActivity.quickReactions.toArray(new String[0]);
                new AlertDialog.Builder(screen.activity).setTitle("Réagir").setItems(items, new ItemMenuListener(1, msg, screen)).show();
                return;
            }
            case 1: {
                ChatActivity.replyTo = msg;
                ChatActivity.refocusComposer = true;
                String name = ChatActivity.currentPeerName;
                screen.showConversation(msg.peerId, name != null ? name : "Ami", false);
                return;
            }
            case 2: {
                ArrayList friends = screen.store.loadFriends();
                List groups = ChatActivity.groups;
                // Labels list friends first, then groups; both lists go to PeerSendClickListener
                // along with the tapped index.
                List<String> labels = new ArrayList<>();
                for (Object friend : friends) {
                    labels.add(((NearFriend) friend).displayName);
                }
                for (Object group : groups) {
                    labels.add("Groupe · " + ((NearGroup) group).name);
                }
                if (labels.isEmpty()) {
                    screen.toast("Aucun contact");
                    return;
                }
                new AlertDialog.Builder(screen.activity).setTitle("Transférer à…")
                        .setItems(labels.toArray(new String[0]), new PeerSendClickListener(friends, groups, screen, msg))
                        .show();
                return;
            }
            default: {
                ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // A message with null text copies an empty string.
                String text = msg.text != null ? msg.text : "";
                clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
                screen.toast("Copié");
                return;
            }
        }
    }

    /** Stores the reaction on the message, then sends it to the cloud, where the peer's pull gets it. */
    public final void react(String emoji) {
        NearMessage msg = this.msg;
        ChatActivity screen = this.screen;
        NearStore store = screen.store;
        String me = store.loadProfile().userId;
        List<NearMessage> messages = new ArrayList<>(store.loadMessages(msg.peerId));
        for (int i = 0; i < messages.size(); i++) {
            NearMessage m = messages.get(i);
            // Matched by id; when no stored message matches, nothing is saved but the reaction is
            // still sent.
            if (m.id.equals(msg.id)) {
                JSONArray reactions;
                try {
                    // Null or unreadable reactionsJson starts a fresh array, and a repeated tap
                    // appends the same emoji again.
                    reactions = new JSONArray(m.reactionsJson);
                } catch (Exception e) {
                    reactions = new JSONArray();
                }
                try {
                    reactions.put(new JSONObject().put("emoji", emoji).put("userId", me));
                } catch (Exception e) {
                    // If the entry cannot be built, return before saving, sending or redrawing.
                    return;
                }
                messages.set(i, NearMessage.copy(m, null, null, false, false, null, null, reactions.toString(), null, ~32768));
                store.saveMessages(msg.peerId, messages);
                break;
            }
        }
        // The cloud keeps the reactions of a message: POST {base}/v1/reactions, best effort.
        String base = StringsKt.trimEnd(StringsKt.trim(store.getNearApiUrl()).toString(), '/');
        if (base.length() != 0) {
            // The send runs on its own thread, so the redraw below does not wait for it.
            new Thread(() -> {
                try {
                    JSONObject body = new JSONObject().put("messageId", msg.id).put("userId", me).put("emoji", emoji);
                    NearMessenger.sendJson("POST", base + "/v1/reactions", store, body);
                } catch (Exception ignored) {
                    // Offline: the reaction stays local.
                }
            }).start();
        }
        ChatActivity.refocusComposer = true;
        String name = ChatActivity.currentPeerName;
        screen.showConversation(msg.peerId, name != null ? name : "Ami", false);
    }
}
