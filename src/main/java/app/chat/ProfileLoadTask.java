/*
 * Applies the result of a profile lookup on the chat screen. With a profile, it marks userId as
 * the pending profile and rebuilds the hub content as a header plus a profile card. Without one,
 * it does nothing when localOnly is set. Otherwise it shows a toast and, if no nearby photo of the
 * peer is stored, clears the pending profile and refreshes.
 */
package app.chat;

import android.widget.LinearLayout;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileLoadTask implements Runnable {
    public final CloudResult callback;
    public final boolean localOnly;
    public final ChatActivity owner;
    public final PublicProfile profile;
    public final String userId;

    public ProfileLoadTask(PublicProfile publicProfile, String userId, ChatActivity chatScreen, boolean localOnly, CloudResult profileResult) {
        this.profile = publicProfile;
        this.userId = userId;
        this.owner = chatScreen;
        this.localOnly = localOnly;
        this.callback = profileResult;
    }

    @Override
    public final void run() {
        PublicProfile publicProfile = this.profile;
        String userId = this.userId;
        Intrinsics.checkNotNullParameter(userId, "$userId");
        ChatActivity chatScreen = this.owner;
        Intrinsics.checkNotNullParameter(chatScreen, "this$0");
        CloudResult profileResult = this.callback;
        Intrinsics.checkNotNullParameter(profileResult, "$r");
        boolean localOnly = this.localOnly;
        if (publicProfile != null) {
            ChatActivity.companion.getClass();
            ChatActivity.pendingProfileId = userId;
            LinearLayout linearLayout = chatScreen.hubContent;
            linearLayout.removeAllViews();
            linearLayout.setBackgroundColor(chatScreen.hubBackgroundColor);
            // Padding is 20 scaled by screen density and truncated to int: at density 2.75 that
            // gives 55 pixels on every side.
            int padding = (int) (20 * chatScreen.density);
            linearLayout.setPadding(padding, padding, padding, padding);
            // The header's second argument is true only when the lookup was not local-only.
            linearLayout.addView(chatScreen.header(publicProfile.displayName, !localOnly, new MenuActionHandler(chatScreen, 16), new RequestTask(userId, publicProfile, chatScreen, 7)));
            linearLayout.addView(chatScreen.card(new ProfileCardRenderer(publicProfile, chatScreen, localOnly)));
            return;
        }
        if (!localOnly) {
            // With a stored nearby photo the current view is kept and only a notice is shown, so
            // the pending profile stays set.
            if (chatScreen.store.peerPhotoPath(userId) != null) {
                chatScreen.showToast("Profil cloud indisponible — photo de proximité affichée");
            } else {
                chatScreen.showToast(profileResult.message);
                ChatActivity.companion.getClass();
                ChatActivity.pendingProfileId = null;
                chatScreen.onRefresh.invoke();
            }
        }
    }
}
