package androidx.emoji2.text;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.widget.ImageView;

import app.chat.CallStateKt;
import app.chat.ChatActivity;
import app.chat.NearGroup;
import app.chat.NearPeer;
import app.chat.PublicProfile;
import app.chat.Result2;

import com.nordevex.baobab.NearActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * A Runnable with three captured values, a, b and c; kind picks what run() does with them. Kind
 * 10 runs on a worker thread, the others on the UI thread.
 */
public final class n_2 implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;
    public final Object c;

    public n_2(Object a, Object b, Object c, int kind) {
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
                    CallStateKt.cacheAvatarUrl(profile.userId, profile.avatarUrl);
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
                Result2 result = (Result2) this.b;
                NearGroup group = (NearGroup) this.c;
                chat.toast(result.message);
                if (result.ok && group != null) {
                    // Shown directly: openConversation would also file the group id as a friend.
                    chat.showConversation("group:" + group.id, group.name, true);
                }
                return;
            }
            // A gallery photo of a profile: downloaded and decoded at about the view's width, then
            // set only if the view still shows this URL (its tag).
            default: {
                final ImageView imageView = (ImageView) this.a;
                final String url = (String) this.b;
                ChatActivity screen = (ChatActivity) this.c;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(12000);
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            body.write(buffer, 0, read);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    byte[] bytes = body.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                        return;
                    }
                    // Power-of-two sampling down to about 720 dp on the longest side.
                    int maxPx = (int) (720 * screen.density);
                    int maxDim = Math.max(bounds.outWidth, bounds.outHeight);
                    int sample = 1;
                    while (maxDim / sample > maxPx) {
                        sample *= 2;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    if (bitmap == null) {
                        return;
                    }
                    screen.activity.runOnUiThread(() -> {
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A photo that cannot be loaded leaves the view empty.
                }
                return;
            }
        }
    }
}
