package app.chat;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordevex.baobab.NearActivity;

import java.util.List;

/**
 * A Runnable with three captured values, a, b and c; kind picks what run() does with them. Kind
 * 10 runs on a worker thread, the others on the UI thread.
 */
public final class TripleRunnable implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;
    public final Object c;

    public TripleRunnable(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // The cloud directory was fetched: its peers join the radar list, and the avatar URLs
            // of the profiles are kept for the cards.
            case 5: {
                NearActivity activity = (NearActivity) this.a;
                List<NearPeer> peers = (List<NearPeer>) this.b;
                Iterable<PublicProfile> profiles = (Iterable<PublicProfile>) this.c;
                activity.cloudPeers = peers;
                for (PublicProfile profile : profiles) {
                    ChatCompanion.cacheAvatarUrl(profile.userId, profile.avatarUrl);
                }
                activity.mergeNearPeers();
                activity.scheduleNearHubRefresh();
                return;
            }
            // A voice message finished playing. A player that is no longer the current one (another
            // message was started since) is left alone.
            case 6: {
                ChatActivity chat = (ChatActivity) this.a;
                MediaPlayer player = (MediaPlayer) this.b;
                String peerId = (String) this.c;
                if (ChatActivity.player == player) {
                    chat.stopPlayback(peerId);
                }
                return;
            }
            // A group was created (or not): the result is shown, and a new group's conversation
            // opens.
            case 7: {
                ChatActivity chat = (ChatActivity) this.a;
                CloudResult result = (CloudResult) this.b;
                NearGroup group = (NearGroup) this.c;
                chat.toast(result.message);
                if (result.ok && group != null) {
                    // Shown directly: openConversation would also file the group id as a friend.
                    chat.showConversation("group:" + group.id, group.name, true);
                }
                return;
            }
            // A gallery photo of a profile: downloaded and decoded at about 720 dp on the longest side
            // (ImageLoadTask at 360 dp, which it doubles).
            default: {
                new ImageLoadTask((String) this.b, (ChatActivity) this.c, 360, (ImageView) this.a).invoke();
                return;
            }
        }
    }
}
