/*
 * Fills a card layout with a user's public profile. It adds the avatar, name, bio and user id. For
 * another user's profile it then adds a preview of recent messages and a chat button. It ends with
 * the gallery images and, for the user's own profile, a publish button. Remote images load on
 * background threads, while local files are decoded on the calling thread.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

public final class ProfileCardRenderer extends Lambda implements Function1 {
    public final PublicProfile profile;
    public final ChatActivity screen;
    public final boolean ownProfile;

    /**
     * ownProfile switches off the message section and switches on the publish button.
     */
    public ProfileCardRenderer(PublicProfile publicProfile, ChatActivity chatScreen, boolean ownProfile) {
        super(1);
        this.profile = publicProfile;
        this.screen = chatScreen;
        this.ownProfile = ownProfile;
    }

    @Override
    public Object invoke(Object card) {
        LinearLayout linearLayout = (LinearLayout) card;
        Intrinsics.checkNotNullParameter(linearLayout, "$this$card");
        PublicProfile profile = this.profile;
        // The avatar URL is cached for this user id before any view is built.
        ChatCompanion.cacheAvatarUrl(profile.userId, profile.avatarUrl);
        ChatActivity screen = this.screen;
        String userId = profile.userId;
        linearLayout.addView(screen.avatarView(96, userId));
        String displayName = profile.displayName;
        linearLayout.addView(screen.makeTitle(displayName, 22.0f));
        String bio = profile.bio;
        // A bio that is empty or only whitespace is shown as "Pas de bio".
        linearLayout.addView(screen.makeInfoText(StringsKt.isBlank(bio) ? "Pas de bio" : bio));
        linearLayout.addView(ChatActivity.createMonospaceView(screen, userId));
        float density = screen.density;
        boolean ownProfile = this.ownProfile;
        if (!ownProfile) {
            NearStore store = screen.store;
            // The conversation and unread count are read from the store synchronously on the
            // calling thread.
            List convo = store.loadConversation(userId);
            int unreadCount = store.unreadCount(userId);
            linearLayout.addView(screen.spacer(8));
            linearLayout.addView(screen.makeTitle("Messages", 16.0f));
            if (convo.isEmpty()) {
                linearLayout.addView(screen.makeInfoText("Aucun message pour l’instant — vous pouvez quand même écrire."));
            } else {
                if (unreadCount > 0) {
                    // The plural "s" is added only above one, so 1 gives "1 non lu" and 3 gives "3
                    // non lus".
                    linearLayout.addView(screen.makeInfoText(unreadCount + " non lu" + (unreadCount > 1 ? "s" : "") + " — touchez Discuter pour lire."));
                }
                // Preview of the last five messages
                for (NearMessage nearMessage : (List<NearMessage>) CollectionsKt.takeLast(convo, 5)) {
                    String senderName;
                    if (nearMessage.outgoing) {
                        senderName = "Vous";
                    } else {
                        // An incoming message with no sender name falls back to the profile's
                        // display name.
                        senderName = nearMessage.fromName;
                        if (senderName == null) {
                            senderName = displayName;
                        }
                    }
                    // Each preview shows at most the first 120 characters of the message text.
                    TextView makeInfoText = screen.makeInfoText(senderName + " · " + StringsKt.take(nearMessage.text, 120));
                    // 4 dp is converted to pixels and truncated. For example, a density of 2.5
                    // gives 10 px.
                    int padding = (int) (4 * density);
                    makeInfoText.setPadding(padding, padding, padding, padding);
                    linearLayout.addView(makeInfoText);
                }
            }
            // The label shows the unread count when there is one, but both labels run the same
            // InboxRefreshTask action.
            linearLayout.addView(screen.primaryButton(unreadCount > 0 ? "Lire les messages (" + unreadCount + ")" : "Discuter", new InboxRefreshTask(screen, 10, profile)));
        }
        linearLayout.addView(screen.spacer(8));
        linearLayout.addView(screen.makeTitle("Galerie", 16.0f));
        List urls = profile.galleryUrls;
        if (urls.isEmpty()) {
            linearLayout.addView(screen.makeInfoText(ownProfile ? "Ajoutez des photos puis publiez." : "Aucune photo publiée."));
        } else {
            for (String url : (List<String>) urls) {
                // The prefix check is case-sensitive and also matches https URLs. Each remote
                // image gets its own thread, and the view is tagged with its URL.
                if (StringsKt.startsWith(url, "http", false)) {
                    ImageView imageView = new ImageView(screen.activity);
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * density)));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setTag(url);
                    new Thread(new TripleRunnable(imageView, url, screen, 10)).start();
                    linearLayout.addView(imageView);
                } else if (new File(url).isFile()) {
                    ImageView imageView2 = new ImageView(screen.activity);
                    imageView2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * density)));
                    imageView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    int targetSize = (int) (720 * density);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // This first pass reads only the image size into options and allocates no
                    // pixels.
                    BitmapFactory.decodeFile(url, options);
                    Bitmap bitmap = null;
                    // If the bounds cannot be read, bitmap stays null and an empty ImageView is
                    // still added.
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        BitmapFactory.Options options2 = new BitmapFactory.Options();
                        int outWidth = options.outWidth;
                        int outHeight = options.outHeight;
                        int sampleSize;
                        // Halve the image until its larger side fits the target size
                        if (targetSize > 0) {
                            int max = Math.max(outWidth, outHeight);
                            for (sampleSize = 1; max / sampleSize > targetSize; sampleSize *= 2) {
                            }
                            if (sampleSize < 1) {
                                sampleSize = 1;
                            }
                        } else {
                            sampleSize = 1;
                        }
                        options2.inSampleSize = sampleSize;
                        bitmap = BitmapFactory.decodeFile(url, options2);
                    }
                    imageView2.setImageBitmap(bitmap);
                    linearLayout.addView(imageView2);
                }
            }
        }
        if (ownProfile) {
            linearLayout.addView(screen.primaryButton("Publier mon profil", new MenuActionHandler(screen, 17)));
        }
        // The card is changed in place, so nothing is returned.
        return Unit.INSTANCE;
    }
}
