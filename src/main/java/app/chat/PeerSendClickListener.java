/*
 * Dialog button handler with two jobs, set by the constructor used. In mode 0 it creates a group
 * from the friends ticked in a checklist: it checks the name and member count, then runs
 * GroupCreateTask on a new thread against the store's base URL, with ProfileSyncTask receiving the
 * result. In mode 1 it forwards an existing message to the friend or group tapped in a list. Media
 * is resent as a file while its local copy exists; otherwise the text is sent, and a connection
 * test follows.
 */
package app.chat;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import near.chat.NearMessenger;
import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;
import androidx.appcompat.app.AppCompatActivity;

public final class PeerSendClickListener implements DialogInterface.OnClickListener {
    public final Object source;
    public final List friends;
    public final ChatActivity owner;
    public final Object payload;
    // 0: create a group from the checked friends, 1: forward a message to the chosen friend or group
    public final int mode;

    /**
     * Group mode: source is the name field, and payload holds the checked flags, one per friend in
     * the same order.
     */
    public PeerSendClickListener(EditText source, ArrayList friends, ChatActivity owner, boolean[] payload) {
        this.mode = 0;
        this.source = source;
        this.friends = friends;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Forward mode: source holds the groups listed after the friends, and payload is the message
     * to forward.
     */
    public PeerSendClickListener(ArrayList friends, List source, ChatActivity owner, NearMessage payload) {
        this.mode = 1;
        this.friends = friends;
        this.source = source;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        String fallbackName = "";
        ChatActivity owner = this.owner;
        List friends = this.friends;
        Object payload = this.payload;
        Object source = this.source;
        switch (mode) {
            case 0:
                EditText nameInput = (EditText) source;
                boolean[] checked = (boolean[]) payload;

                Editable editable = nameInput.getText();
                String raw;
                String name;
                // Missing text gives an empty name, which the blank check below then rejects.
                if (editable != null && (raw = editable.toString()) != null) {
                    name = StringsKt.trim(raw).toString();
                } else {
                    name = null;
                }
                if (name == null) {
                    name = "";
                }
                ArrayList selectedFriends = new ArrayList();
                Iterator iterator = friends.iterator();
                int index = 0;
                while (iterator.hasNext()) {
                    Object item = iterator.next();
                    int nextIndex = index + 1;
                    // Raised only if the int counter wrapped past its maximum and turned negative.
                    if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    // checked must have an entry for every friend; a shorter array throws
                    // ArrayIndexOutOfBoundsException.
                    if (checked[index]) {
                        selectedFriends.add(item);
                    }
                    index = nextIndex;
                }
                ArrayList selectedPeerIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(selectedFriends, 10));
                for (NearFriend nearFriend : (ArrayList<NearFriend>) selectedFriends) {
                    selectedPeerIds.add(nearFriend.userId);
                }
                // A group needs a non-blank name and at least two members. For example, a valid
                // name with only one friend ticked shows the "Nom + 2 amis minimum" toast.
                if (!StringsKt.isBlank(name) && selectedPeerIds.size() >= 2) {
                    ProfileSyncTask taskResult = new ProfileSyncTask(1, owner);
                    NearStore store = owner.store;
                    // Surrounding spaces are trimmed and then every trailing slash removed, so "
                    // base// " becomes "base". An empty result reports "URL manquante" (missing
                    // URL) through the same result callback and starts no request.
                    String baseUrl = StringsKt.trimEnd(StringsKt.trim(store.getBaseUrl()).toString(), '/');
                    if (baseUrl.length() == 0) {
                        taskResult.invoke(new CloudResult(false, "URL manquante", 0, 4, null), null);
                    } else {
                        // Kotlin's thread(...) starts the task at once on a non-daemon thread at
                        // default priority, keeping the request off the UI thread.
                        ThreadsKt.thread(true, false, null, null, -1, new GroupCreateTask(store, selectedPeerIds, name, baseUrl, taskResult));
                    }
                } else {
                    owner.showToast("Nom + 2 amis minimum");
                }
                return;
            default:
                List groups = (List) source;
                NearMessage msg = (NearMessage) payload;
                String userId;
                // Rows list friends first and groups after. With 3 friends and 2 groups, which = 4
                // picks groups.get(1), and the group id gets a "group:" prefix.
                if (which < friends.size()) {
                    userId = ((NearFriend) friends.get(which)).userId;
                } else {
                    userId = "group:" + ((NearGroup) groups.get(which - friends.size())).id;
                }
                String peerName = ChatActivity.currentPeerName;
                // With no current peer name set, the sender label is built from an empty name.
                String label = owner.senderName(msg, peerName != null ? peerName : fallbackName);
                String kind = msg.kind;
                // Media is forwarded as a file only when its local path names an existing file. A
                // non-text message whose file is gone falls through and is sent as its text.
                if (!Objects.equals(kind, "text")) {
                    String mediaPath = msg.mediaLocalPath;
                    if (mediaPath != null && !StringsKt.isBlank(mediaPath)) {
                        if (new File(mediaPath).isFile()) {
                            AppCompatActivity activity = owner.activity;
                            NearStore nearStore = owner.store;
                            String mime = msg.mime;
                            // Without a stored MIME type, audio defaults to audio/mp4 and anything
                            // else to application/octet-stream. A missing file name falls back to
                            // the file's own name.
                            if (mime == null) {
                                if (Objects.equals(kind, "audio")) {
                                    mime = "audio/mp4";
                                } else {
                                    mime = "application/octet-stream";
                                }
                            }
                            String fileName = msg.fileName;
                            String fileName2 = fileName == null ? new File(mediaPath).getName() : fileName;
                            NearMessenger.sendFile(activity, nearStore, userId, mediaPath, mime, fileName2, msg.kind,
                                    msg.text, null, label, new MainScreenAction(owner, 11));
                            return;
                        }
                    }
                }
                // The "group:" prefix picks the group send, and it is stripped before the id is
                // passed on.
                boolean isGroup = StringsKt.startsWith(userId, "group:", false);
                NearStore nearStore = owner.store;
                AppCompatActivity activity = owner.activity;
                if (isGroup) {
                    NearMessenger.sendGroupText(nearStore, StringsKt.removePrefix(userId, "group:"), msg.text, null, label, 8);
                    NearMessenger.testConnection(activity, nearStore, new MainScreenAction(owner, 12));
                } else {
                    NearMessenger.sendText(nearStore, userId, msg.text, null, label, 8);
                    NearMessenger.testConnection(activity, nearStore, new MainScreenAction(owner, 13));
                }
                return;
        }
    }
}
