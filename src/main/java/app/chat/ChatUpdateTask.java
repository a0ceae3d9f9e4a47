/*
 * Reports the outcome of a cloud operation, held in a CloudResult, back to a ChatActivity as a
 * toast, with kind selecting the follow-up. After its toast, kind 0 starts a pending-message sync
 * with every stored friend. Kind 1 always refreshes the screen, and the default kind refreshes
 * only on success. Kinds 2 to 5 only show a message. Only the result's ok flag and message are
 * read.
 */
package app.chat;

import java.util.ArrayList;

import near.chat.NearMessenger;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ChatUpdateTask implements Runnable {
    public final int kind;
    public final ChatActivity chat;
    public final CloudResult update;

    public ChatUpdateTask(ChatActivity chat, CloudResult update, int kind) {
        this.kind = kind;
        this.chat = chat;
        this.update = update;
    }

    @Override public final void run() {
        int kind = this.kind;
        // Shared success text for kinds 3 and 4, which otherwise show the failure message from the
        // result.
        String text = "Message transf\u00e9r\u00e9";
        CloudResult update = this.update;
        ChatActivity chat = this.chat;
        switch (kind) {
            case 0:
                {
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    Intrinsics.checkNotNullParameter(update, "$r");
                    ChatCompanion companion = ChatActivity.companion;
                    chat.showToast(update.message);
                    NearStore nearStore = chat.store;
                    ArrayList friends = nearStore.loadFriends();
                    // Capacity is the friend count, so the id list is sized once; three stored
                    // friends give a list of three user ids in stored order.
                    ArrayList peerIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(friends, 10));
                    for (NearFriend next : (ArrayList<NearFriend>) friends) {
                        peerIds.add(next.userId);
                    }
                    // Sync starts only after the toast is posted. The MainScreenAction built with kind
                    // 5 receives the outcome.
                    NearMessenger.syncPending(nearStore, peerIds, new MainScreenAction(chat, 5));
                    return;
                }
            case 1:
                {
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    Intrinsics.checkNotNullParameter(update, "$r");
                    // On failure the text still begins with "Enregistré" and appends the result's
                    // message after a dash, so a message "timeout" shows "Enregistré — timeout".
                    // The screen is refreshed either way.
                    String message = update.ok ? "Profil enregistr\u00e9 & publi\u00e9" : "Enregistr\u00e9 \u2014 " + update.message;
                    ChatCompanion companion = ChatActivity.companion;
                    chat.showToast(message);
                    chat.onRefresh.invoke();
                    return;
                }
            case 2:
                {
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    Intrinsics.checkNotNullParameter(update, "$r");
                    // A failure shows the result's message unchanged.
                    String message = update.ok ? "M\u00e9dia transf\u00e9r\u00e9" : update.message;
                    ChatCompanion companion = ChatActivity.companion;
                    chat.showToast(message);
                    return;
                }
            case 3:
                {
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    Intrinsics.checkNotNullParameter(update, "$it");
                    // ok shows the shared success text, otherwise the result's own message; kind 4
                    // below behaves identically.
                    String message = !update.ok ? update.message : text;
                    ChatCompanion companion = ChatActivity.companion;
                    chat.showToast(message);
                    return;
                }
            case 4:
                {
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    Intrinsics.checkNotNullParameter(update, "$it");
                    String message = !update.ok ? update.message : text;
                    ChatCompanion companion = ChatActivity.companion;
                    chat.showToast(message);
                    return;
                }
            case 5:
                {
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    Intrinsics.checkNotNullParameter(update, "$r");
                    ChatCompanion companion = ChatActivity.companion;
                    chat.showToast(update.message);
                    return;
                }
            default:
                {
                    Intrinsics.checkNotNullParameter(chat, "this$0");
                    Intrinsics.checkNotNullParameter(update, "$r");
                    ChatCompanion companion = ChatActivity.companion;
                    chat.showToast(update.message);
                    // Only a successful result triggers a refresh, so after a failure the current
                    // screen stays as it was, apart from the toast.
                    if (update.ok) chat.onRefresh.invoke();
                    return;
                }
        }
    }
}
