package app.chat;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * One step of a repeated confirmation dialog, and attempt counts the confirmations so far.
 */
public final class BlockUserListener implements DialogInterface.OnClickListener {
    public final int attempt;
    public final ChatActivity screen;
    public final String userId;
    public final String userName;

    public BlockUserListener(ChatActivity chatScreen, String str, String str2, int i) {
        this.attempt = i;
        this.screen = chatScreen;
        this.userId = str;
        this.userName = str2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ChatActivity chatScreen = this.screen;
        Intrinsics.checkNotNullParameter(chatScreen, "this$0");
        String str = this.userId;
        Intrinsics.checkNotNullParameter(str, "$userId");
        String str2 = this.userName;
        Intrinsics.checkNotNullParameter(str2, "$name");
        int i2 = this.attempt;
        // Below 3 the dialog is shown again with attempt + 1, and only a confirm at attempt 3 or
        // more blocks. Example: starting at 1, the user confirms three times.
        if (i2 < 3) {
            chatScreen.confirmBlockStep(i2 + 1, str, str2);
            return;
        }
        NearStore nearStore = chatScreen.store;
        nearStore.getClass();
        String resolvePeerId = nearStore.resolvePeerId(str);
        if (!StringsKt.isBlank(resolvePeerId)) {
            str = resolvePeerId;
        }
        // Self and already-blocked ids are skipped, so the stored list never gets the own user or
        // a duplicate.
        if (!StringsKt.isBlank(str) && !NearStore.isSameUser(str, nearStore.loadProfile().userId) && !nearStore.isBlocked(str)) {
            JSONArray jSONArray = new JSONArray();
            // The whole array is rebuilt from the current list plus the new id and then written
            // back as one JSON string under blockedUserIds.
            for (String blockedId : (ArrayList<String>) nearStore.loadBlockedUserIds()) {
                jSONArray.put(blockedId);
            }
            jSONArray.put(str);
            nearStore.prefs.edit().putString("blockedUserIds", jSONArray.toString()).apply();
        }
        // The toast and the refresh run even when nothing was stored. The toast shows the name,
        // not the id.
        chatScreen.showToast("Vous ne recevez plus les messages de ".concat(str2));
        chatScreen.onRefresh.invoke();
    }
}
