/*
 * A no-argument callback whose action on the chat screen is chosen by kind. Kind 0 treats userId
 * as a gallery file path and removes it from both the stored profile gallery and the disk. Kind 1
 * switches the current peer, and any other value opens a conversation with a friend. The
 * two-argument constructor fixes kind at 1.
 */
package app.chat;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class PeerTask extends Lambda implements Function0 {
    public final int kind;

    public final ChatActivity owner;

    public final String userId;

    public PeerTask(int kind, ChatActivity chatScreen, String userId) {
        super(0);
        this.kind = kind;
        this.owner = chatScreen;
        this.userId = userId;
    }

    public PeerTask(ChatActivity chatScreen, String userId) {
        super(0);
        this.kind = 1;
        this.userId = userId;
        this.owner = chatScreen;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // All three branches run the same execute, and the switch only returns Unit.
        switch (this.kind) {
            case 0:
                execute();
                return unit;
            case 1:
                execute();
                return unit;
            default:
                execute();
                return unit;
        }
    }

    public final void execute() {
        int kind = this.kind;
        String userId = this.userId;
        ChatActivity chatScreen = this.owner;
        switch (kind) {
            case 0:
                NearStore nearStore = chatScreen.store;
                nearStore.getClass();
                Intrinsics.checkNotNullParameter(userId, "path");
                NearProfile nearProfileLoadProfile = nearStore.loadProfile();
                FieldSelector fieldSelector = new FieldSelector(userId, 1);
                List<String> list = nearProfileLoadProfile.galleryPaths;
                // The gallery list is edited in place and then saved, so the saved gallery drops
                // the path even if deleting the file fails.
                CollectionsKt.removeAll(list, fieldSelector);
                try {
                    // File.delete reports failure by returning false, which is ignored here. A
                    // thrown error is dropped.
                    new File(userId).delete();
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
                nearStore.saveGallery(list);
                chatScreen.onRefresh.invoke();
                return;
            case 1:
                ChatActivity.companion.getClass();
                // Any pending profile is cleared and userId becomes the current peer, both before
                // the refresh runs.
                ChatActivity.pendingProfileId = null;
                ChatActivity.currentPeerId = userId;
                chatScreen.onRefresh.invoke();
                return;
            default:
                // Linear search for the first saved friend whose userId matches; found stays null
                // when none does.
                Iterator it = chatScreen.store.loadFriends().iterator();
                Object found;
                while (true) {
                    if (!it.hasNext()) {
                        found = null;
                        break;
                    }
                    found = it.next();
                    if (Intrinsics.areEqual(((NearFriend) found).userId, userId)) {
                        break;
                    }
                }
                NearFriend nearFriend = (NearFriend) found;
                String displayName = nearFriend != null ? nearFriend.displayName : null;
                // Falls back to "Proche" when no saved friend has this userId.
                if (displayName == null) {
                    displayName = "Proche";
                }
                chatScreen.openConversation(userId, displayName, null);
                return;
        }
    }
}
