/*
 * Handles a two-argument callback carrying a cloud result and an optional profile. It posts a
 * PeerUpdateRunnable to the owner's UI thread with the profile's display name and the peer id, URL
 * and group captured at construction.
 */
package app.chat;

import android.app.Activity;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class StateUpdateLambda extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final ChatActivity owner;
    public final String peerId;
    public final String url;
    public final NearGroup listener;

    public StateUpdateLambda(ChatActivity owner, String peerId, String url, NearGroup listener) {
        super(2);
        this.owner = owner;
        this.peerId = peerId;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public final Object invoke(Object rawResult, Object rawProfile) {
        CloudResult result = (CloudResult) rawResult;
        NearProfile profile = (NearProfile) rawProfile;
        // The result must not be null but is otherwise unused.
        Intrinsics.checkNotNullParameter(result, "<anonymous parameter 0>");
        ChatActivity owner = this.owner;
        Activity activity = owner.activity;
        String peerId = this.peerId;
        String url = this.url;
        NearGroup listener = this.listener;
        String displayName = profile != null ? profile.displayName : null;
        // The name is kept only if it is neither null nor blank; a missing profile or a name made
        // only of spaces passes null.
        if (!(true ^ (displayName == null || StringsKt.isBlank(displayName)))) {
            displayName = null;
        }
        activity.runOnUiThread(new PeerUpdateRunnable(peerId, displayName, url, owner, listener));
        return Unit.INSTANCE;
    }
}
