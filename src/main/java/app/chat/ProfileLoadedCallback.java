package app.chat;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Result of the cloud profile fetch of the profile screen (result, profile or null), called from
 * the worker. ProfileLoadTask redraws the screen on the UI thread if that profile is still open.
 */
public final class ProfileLoadedCallback extends Lambda implements Function2 {
    public final ChatActivity chat;
    public final String peerId;
    public final boolean own;

    public ProfileLoadedCallback(ChatActivity chat, String peerId, boolean own) {
        super(2);
        this.chat = chat;
        this.peerId = peerId;
        this.own = own;
    }

    @Override
    public final Object invoke(Object result, Object profile) {
        final ProfileLoadTask task = new ProfileLoadTask((PublicProfile) profile, this.peerId, this.chat, this.own, (CloudResult) result);
        this.chat.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A late answer for a profile the user already left is dropped.
                if (Objects.equals(ChatActivity.pendingProfileId, peerId)) {
                    task.run();
                }
            }
        });
        return Unit.INSTANCE;
    }
}
