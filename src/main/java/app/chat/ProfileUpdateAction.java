/*
 * Two-argument callback that takes a cloud result and an optional public profile. When the profile
 * has a non-blank avatar URL, it caches the URL under the stored user id and posts a
 * PeerActionTask on the UI thread. Otherwise it does nothing.
 */
package app.chat;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;

public final class ProfileUpdateAction extends Lambda implements Function2 {
    public final String userId;
    public final ChatActivity screen;

    public ProfileUpdateAction(ChatActivity chatScreen, String userId) {
        super(2);
        this.userId = userId;
        this.screen = chatScreen;
    }

    @Override
    public Object invoke(Object rawResult, Object rawProfile) {
        CloudResult result = (CloudResult) rawResult;
        PublicProfile publicProfile = (PublicProfile) rawProfile;
        // The result must be non-null, but its contents are never read.
        Intrinsics.checkNotNullParameter(result, "<anonymous parameter 0>");
        String avatarUrl = publicProfile != null ? publicProfile.avatarUrl : null;
        // A null profile, a null URL or a whitespace-only URL all skip both the caching and the UI
        // update.
        if (!(avatarUrl == null || StringsKt.isBlank(avatarUrl))) {
            String userId = this.userId;
            ChatCompanion.cacheAvatarUrl(userId, avatarUrl);
            ChatActivity screen = this.screen;
            screen.activity.runOnUiThread(new PeerActionTask(screen, userId));
        }
        return Unit.INSTANCE;
    }
}
