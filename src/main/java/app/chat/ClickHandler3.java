/*
 * Acts as a single dialog click listener for three different actions, chosen by kind when the
 * object is built. The three Object fields carry the arguments for each kind, and onClick casts
 * them to the types that kind expects, so an argument of the wrong type fails with a
 * ClassCastException on click rather than at construction. Kind 0 clears an incoming alert and
 * call notification before asking for audio recording, kind 1 stores a friend read from two text
 * inputs, and every other kind runs a peer menu where the pressed button index decides the action.
 */
package app.chat;

import android.content.DialogInterface;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.app.NotificationManagerCompat;
import app.nearby.NotificationHelper;

public final class ClickHandler3 implements DialogInterface.OnClickListener {

    // Selects which dialog action onClick performs.
    public final int kind;

    /**
     * Receives the action: a BrowserActivity for kind 0, the id EditText for kind 1 and a
     * ChatActivity for any other kind.
     */
    public final Object target;

    public final Object firstArg;

    public final Object secondArg;

    /**
     * Kind 0 expects a BrowserActivity, a peer user id and a name. Kind 1 expects the id EditText, a
     * ChatScreen and the name EditText.
     */
    public ClickHandler3(KeyEvent.Callback callback, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = callback;
        this.firstArg = first;
        this.secondArg = second;
    }

    /**
     * Builds the peer-menu variant. Any kind other than 0 or 1 reaches the default branch, and
     * this constructor fixes it at 2.
     */
    public ClickHandler3(ChatActivity chatScreen, String peerId, String titleName) {
        this.kind = 2;
        this.firstArg = peerId;
        this.target = chatScreen;
        this.secondArg = titleName;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        Object secondArg = this.secondArg;
        Object firstArg = this.firstArg;
        Object target = this.target;
        // Kinds 0 and 1 ignore which, so every button wired to this listener triggers the same
        // action.
        switch (kind) {
            case 0:
                BrowserActivity browser = (BrowserActivity) target;
                String peerUserId = (String) firstArg;
                String name = (String) secondArg;
                Intrinsics.checkNotNullParameter(browser, "this$0");
                Intrinsics.checkNotNullParameter(peerUserId, "$peerUserId");
                Intrinsics.checkNotNullParameter(name, "$name");
                // The alert and the call notification are cleared first, and only then does
                // ensureRecordAudio receive a RequestTask carrying the peer id, the name and this
                // activity.
                util.IncomingCallAlert.dismissIncomingAlert(browser);
                NotificationManagerCompat.from(browser).cancel(NotificationHelper.ID_CALL);
                browser.ensureRecordAudio(new RequestTask(peerUserId, name, browser, 0));
                break;
            case 1:
                EditText idInput = (EditText) target;
                ChatActivity chat = (ChatActivity) firstArg;
                EditText nameInput = (EditText) secondArg;
                ChatCompanion companion = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(idInput, "$idInput");
                Intrinsics.checkNotNullParameter(chat, "this$0");
                Intrinsics.checkNotNullParameter(nameInput, "$nameInput");
                Regex idNormalizerHolder = ContactNormalizer.holder;
                Editable text = idInput.getText();
                // A null text is passed on as null. A null result means the input did not
                // normalize, so the code shows a toast and stores no friend.
                String normalizeId = ContactNormalizer.normalize(text != null ? text.toString() : null);
                if (normalizeId == null) {
                    chat.showToast("ID invalide — collez l’UUID complet");
                    break;
                } else if (Intrinsics.areEqual(normalizeId, chat.store.loadProfile().userId)) {
                    chat.showToast("C’est votre propre ID");
                    break;
                } else {
                    Editable nameText = nameInput.getText();
                    String friendName = nameText != null ? StringsKt.trim(nameText.toString()).toString() : null;
                    // From here on friendName is never null, so the blank check and the Friend
                    // constructor get a string.
                    if (friendName == null) {
                        friendName = "";
                    }
                    if (StringsKt.isBlank(friendName)) {
                        // For example, a blank name with the normalized id "a1b2c3d4-..." gives
                        // "Ami a1b2c3". If the id is shorter than six characters, take stops at
                        // the end of the string.
                        friendName = "Ami " + StringsKt.take(normalizeId, 6);
                    }
                    // The friend is stored before the current-peer statics are set and before
                    // onRefresh runs, so the refresh comes after the store already holds the new
                    // entry.
                    chat.store.upsertFriend(new NearFriend(normalizeId, friendName, null, null, 0L, null, null, 124, null));
                    ChatActivity.currentPeerId = normalizeId;
                    ChatActivity.currentPeerName = friendName;
                    chat.onRefresh.invoke();
                    break;
                }
            default:
                String peerId = (String) firstArg;
                ChatActivity chatScreen = (ChatActivity) target;
                String titleName = (String) secondArg;
                Intrinsics.checkNotNullParameter(peerId, "$peerId");
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                Intrinsics.checkNotNullParameter(titleName, "$titleName");
                // Button 0 opens the profile, button 1 toggles blocking, and any other button
                // opens the chat with true. Ids that start with "group:" make buttons 0
                // and 1 do nothing.
                if (which != 0) {
                    if (which != 1) {
                        ChatCompanion companion2 = ChatActivity.companion;
                        chatScreen.openChat(peerId, titleName, true);
                        break;
                    } else if (!StringsKt.startsWith(peerId, "group:", false)) {
                        // A blocked peer is unblocked at once, and its chat is reopened with
                        // false. A peer that is not blocked is not blocked here; it goes to
                        // confirmBlockStep at step 1 instead.
                        if (chatScreen.store.isBlocked(peerId)) {
                            chatScreen.store.unblockUser(peerId);
                            chatScreen.showToast("Réception rétablie");
                            chatScreen.openChat(peerId, titleName, false);
                            break;
                        } else if (!StringsKt.startsWith(peerId, "group:", false)) {
                            chatScreen.confirmBlockStep(1, peerId, titleName);
                            break;
                        }
                    }
                } else if (!StringsKt.startsWith(peerId, "group:", false)) {
                    // Clears the call state, records the peer as the pending profile, hides the
                    // chat host and shows the hub scroll, and then refreshes.
                    ChatCompanion companion4 = ChatActivity.companion;
                    ChatCompanion.clearCallState();
                    ChatActivity.pendingProfileId = peerId;
                    chatScreen.nearChatHost.setVisibility(View.GONE);
                    chatScreen.hubScroll.setVisibility(View.VISIBLE);
                    chatScreen.onRefresh.invoke();
                    break;
                }
                break;
        }
    }
}
