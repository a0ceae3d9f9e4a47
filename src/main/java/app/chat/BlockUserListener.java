/*
 * Handles the confirm button of a block-user dialog that must be accepted three times. Below
 * attempt 3 it asks ChatActivity for the next confirmation step. At attempt 3 or more it appends
 * the user to the blocked-id JSON list in NearStore's preferences, then shows a toast and
 * refreshes the screen.
 */
package app.chat;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BlockUserListener implements DialogInterface.OnClickListener {
    public final int attempt;
    public final ChatActivity screen;
    public final String userId;
    public final String userName;

    public BlockUserListener(ChatActivity chatScreen, String userId, String userName, int attempt) {
        this.attempt = attempt;
        this.screen = chatScreen;
        this.userId = userId;
        this.userName = userName;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ChatActivity chatScreen = this.screen;
        Intrinsics.checkNotNullParameter(chatScreen, "this$0");
        String userId = this.userId;
        Intrinsics.checkNotNullParameter(userId, "$userId");
        String userName = this.userName;
        Intrinsics.checkNotNullParameter(userName, "$name");
        int attempt = this.attempt;
        // Example: attempt 1 opens step 2 and step 2 opens step 3. Only the click on step 3
        // reaches the blocking code below.
        if (attempt < 3) {
            chatScreen.confirmBlockStep(attempt + 1, userId, userName);
            return;
        }
        NearStore nearStore = chatScreen.store;
        nearStore.getClass();
        String resolvePeerId = nearStore.resolvePeerId(userId);
        if (!StringsKt.isBlank(resolvePeerId)) {
            userId = resolvePeerId;
        }
        // Blank ids, the user's own id and ids already blocked are skipped, so the stored list
        // gains no duplicates. The toast and refresh below still run in every case.
        if (!StringsKt.isBlank(userId) && !NearStore.isSameUser(userId, nearStore.loadProfile().userId) && !nearStore.isBlocked(userId)) {
            JSONArray jSONArray = new JSONArray();
            for (String blockedId : (ArrayList<String>) nearStore.loadBlockedUserIds()) {
                jSONArray.put(blockedId);
            }
            jSONArray.put(userId);
            nearStore.prefs.edit().putString("blockedUserIds", jSONArray.toString()).apply();
        }
        chatScreen.showToast("Vous ne recevez plus les messages de ".concat(userName));
        chatScreen.onRefresh.invoke();
    }
}
