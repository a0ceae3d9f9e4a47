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

/**
 * One listener serves several dialogs. What target, firstArg and secondArg hold depends on kind,
 * so mismatched constructor arguments fail with a ClassCastException inside onClick.
 */
public final class ClickHandler3 implements DialogInterface.OnClickListener {

    // Selects which dialog action onClick performs.
    public final int kind;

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
     * Kind 2, like any value other than 0 and 1, is handled by the default branch of onClick.
     */
    public ClickHandler3(ChatActivity chatScreen, String peerId, String titleName) {
        this.kind = 2;
        this.firstArg = peerId;
        this.target = chatScreen;
        this.secondArg = titleName;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int i) {
        int i2 = this.kind;
        Object dlg = this.secondArg;
        Object showing = this.firstArg;
        Object may = this.target;
        switch (i2) {
            case 0:
                BrowserActivity this_run = (BrowserActivity) may;
                String peerUserId = (String) showing;
                String name = (String) dlg;
                Intrinsics.checkNotNullParameter(this_run, "this$0");
                Intrinsics.checkNotNullParameter(peerUserId, "$peerUserId");
                Intrinsics.checkNotNullParameter(name, "$name");
                util.IncomingCallAlert.dismissIncomingAlert(this_run);
                NotificationManagerCompat.from(this_run).cancel(NotificationHelper.ID_CALL);
                this_run.ensureRecordAudio(new RequestTask(peerUserId, name, this_run, 0));
                break;
            case 1:
                EditText this_run2 = (EditText) may;
                ChatActivity this$0 = (ChatActivity) showing;
                EditText nameInput = (EditText) dlg;
                CallStateKt companion = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(this_run2, "$idInput");
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Intrinsics.checkNotNullParameter(nameInput, "$nameInput");
                Regex idNormalizerHolder = ContactNormalizer.holder;
                Editable text = this_run2.getText();
                String normalizeId = ContactNormalizer.normalize(text != null ? text.toString() : null);
                // An id rejected by IdNormalizer leaves the store and the current peer untouched.
                if (normalizeId == null) {
                    this$0.showToast("ID invalide — collez l’UUID complet");
                    break;
                } else if (Intrinsics.areEqual(normalizeId, this$0.store.loadProfile().userId)) {
                    this$0.showToast("C’est votre propre ID");
                    break;
                } else {
                    Editable text2 = nameInput.getText();
                    String obj = text2 != null ? StringsKt.trim(text2.toString()).toString() : null;
                    // From here on obj is never null, so the blank check and the Friend
                    // constructor get a string.
                    if (obj == null) {
                        obj = "";
                    }
                    if (StringsKt.isBlank(obj)) {
                        obj = "Ami " + StringsKt.take(normalizeId, 6);
                    }
                    // The friend is stored before currentPeerId and currentPeerName change and
                    // onRefresh runs, so the refresh already sees the new entry.
                    this$0.store.upsertFriend(new NearFriend(normalizeId, obj, null, null, 0L, null, null, 124, null));
                    ChatActivity.currentPeerId = normalizeId;
                    ChatActivity.currentPeerName = obj;
                    this$0.onRefresh.invoke();
                    break;
                }
            default:
                String peerId = (String) showing;
                ChatActivity this$02 = (ChatActivity) may;
                String titleName = (String) dlg;
                Intrinsics.checkNotNullParameter(peerId, "$peerId");
                Intrinsics.checkNotNullParameter(this$02, "this$0");
                Intrinsics.checkNotNullParameter(titleName, "$titleName");
                // Button 0 opens the profile, button 1 toggles blocking, and any other button
                // opens the chat with true. Ids that start with "group:" make buttons 0
                // and 1 do nothing.
                if (i != 0) {
                    if (i != 1) {
                        CallStateKt companion2 = ChatActivity.companion;
                        this$02.openChat(peerId, titleName, true);
                        break;
                    } else if (!StringsKt.startsWith(peerId, "group:", false)) {
                        // A blocked peer is unblocked at once and the chat reopens with false. An
                        // unblocked peer only gets a confirmation through showBlockConfirm and is
                        // not blocked here.
                        if (this$02.store.isBlocked(peerId)) {
                            this$02.store.unblockUser(peerId);
                            this$02.showToast("Réception rétablie");
                            this$02.openChat(peerId, titleName, false);
                            break;
                        } else if (!StringsKt.startsWith(peerId, "group:", false)) {
                            this$02.confirmBlockStep(1, peerId, titleName);
                            break;
                        }
                    }
                } else if (!StringsKt.startsWith(peerId, "group:", false)) {
                    CallStateKt companion4 = ChatActivity.companion;
                    // Call state is cleared before pendingProfileId is set and the hub is shown,
                    // so the refresh does not start from a stale call. Visibility 8 is View.GONE
                    // and 0 is View.VISIBLE.
                    CallStateKt.clearCallState();
                    ChatActivity.pendingProfileId = peerId;
                    this$02.nearChatHost.setVisibility(View.GONE);
                    this$02.hubScroll.setVisibility(View.VISIBLE);
                    this$02.onRefresh.invoke();
                    break;
                }
                break;
        }
    }
}
