/*
 * Applies on the UI thread the outcome of two chat operations, with the mode set by the
 * constructor used. Mode 0 handles a CloudResult for the composer: it clears the field and the
 * reply target, asks for refocus, reopens the chat and toasts the result. Mode 1 records a
 * looked-up group member name and reopens the group chat when it is the one being shown.
 */
package app.chat;

import android.widget.EditText;
import android.widget.TextView;

import java.util.Objects;

public final class PeerUpdateRunnable implements Runnable {
    public final String peerId;
    public final String titleName;
    public final Object source;
    public final ChatActivity owner;
    public final Object extra;
    public final int mode;

    public PeerUpdateRunnable(EditText source, ChatActivity owner, String peerId, String titleName, CloudResult extra) {
        this.mode = 0;
        this.source = source;
        this.owner = owner;
        this.peerId = peerId;
        this.titleName = titleName;
        this.extra = extra;
    }

    public PeerUpdateRunnable(String peerId, String titleName, String source, ChatActivity owner, NearGroup extra) {
        this.mode = 1;
        this.peerId = peerId;
        this.titleName = titleName;
        this.source = source;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String groupName = null;
        String titleName = this.titleName;
        String peerId = this.peerId;
        ChatActivity owner = this.owner;
        Object extra = this.extra;
        Object source = this.source;
        switch (mode) {
            case 0:
                TextView input = (EditText) source;
                CloudResult taskResult = (CloudResult) extra;

                input.setText("");
                ChatActivity.replyTo = null;
                ChatActivity.refocusComposer = true;
                String currentPeerId = ChatActivity.currentPeerId;
                // Reopens the chat that is current now, or the peer captured with the request when
                // no chat is current.
                owner.openChat(currentPeerId != null ? currentPeerId : peerId, titleName, false);
                boolean ok = taskResult.ok;
                String message = taskResult.message;
                // A failed result keeps its message and adds a hint: without Internet, start the
                // scan and stay within 1–2 m.
                owner.showToast(!ok ? message + " — sans Internet, lancez le scan et restez à 1–2 m" : message);
                return;
            default:
                String chatId = (String) source;
                NearGroup nearGroup = (NearGroup) extra;
                // The member leaves the pending set whether or not a name came back.
                ChatActivity.pendingMemberLookups.remove(peerId);
                if (titleName != null) {
                    ChatActivity.memberNames.put(peerId, titleName);
                    // The chat is reopened only when this group is the one shown. Its title is the
                    // current peer name, else the group's name, else "Groupe".
                    if (Objects.equals(ChatActivity.currentPeerId, chatId)) {
                        String name = ChatActivity.currentPeerName;
                        if (name == null) {
                            if (nearGroup != null) {
                                groupName = nearGroup.name;
                            }
                            if (groupName == null) {
                                name = "Groupe";
                            } else {
                                name = groupName;
                            }
                        }
                        owner.openChat(chatId, name, false);
                    }
                } else {
                    // A null name stores an empty entry only if no name is already known for the
                    // member.
                    ChatActivity.memberNames.putIfAbsent(peerId, "");
                }
                return;
        }
    }

}
