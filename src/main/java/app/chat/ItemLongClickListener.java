/*
 * Opens a context menu on a long press in the chat screen. kind chooses the menu and also fixes
 * the payload's type. Kind 0 expects a NearMessage and shows four message actions. Any other value
 * expects a NearFriend and shows a mute or unmute item plus a remove item. Choices go to
 * ItemMenuListener or ClickHandler2 along with the same payload.
 */
package app.chat;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.internal.Intrinsics;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final ChatActivity owner;
    public final Object payload;

    public ItemLongClickListener(ChatActivity chatScreen, Object payload, int kind) {
        this.kind = kind;
        this.owner = chatScreen;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View view) {
        int kind = this.kind;
        ChatActivity chatScreen = this.owner;
        Object payload = this.payload;
        // A payload that does not match kind fails its cast with ClassCastException.
        switch (kind) {
            case 0:
                NearMessage nearMessage = (NearMessage) payload;
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                Intrinsics.checkNotNullParameter(nearMessage, "$msg");
                AlertDialog.Builder builder = new AlertDialog.Builder(chatScreen.activity);
                builder.setItems(new String[]{"Réagir", "Répondre", "Transférer", "Copier"}, new ItemMenuListener(0, nearMessage, chatScreen));
                builder.show();
                // Returning true marks the long press as consumed.
                return true;
            default:
                NearFriend nearFriend = (NearFriend) payload;
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                Intrinsics.checkNotNullParameter(nearFriend, "$friend");
                AlertDialog.Builder builder2 = new AlertDialog.Builder(chatScreen.activity);
                // The first label is chosen by isBlocked at the moment of the press: "Recevoir à
                // nouveau" for a blocked friend, otherwise "Mettre en silence".
                builder2.setItems(new String[]{chatScreen.store.isBlocked(nearFriend.userId) ? "Recevoir à nouveau" : "Mettre en silence", "Retirer"}, new ClickHandler2(chatScreen, 2, nearFriend));
                builder2.show();
                return true;
        }
    }
}
