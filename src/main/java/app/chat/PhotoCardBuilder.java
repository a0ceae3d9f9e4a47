/*
 * One-argument callback whose work is picked by mode, sharing the ChatActivity, path and peerId
 * given to the constructor. Mode 1 adds a contact card to a LinearLayout: the friend's name or a
 * fallback title, a round avatar decoded from the image file at path, an info line and a
 * "Discuter" button backed by PeerTask. Mode 2 posts a list to the UI thread. Mode 0 and any other
 * mode route a CloudResult through handlePull. invoke returns Unit in every mode.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class PhotoCardBuilder extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final int mode;
    public final ChatActivity host;
    public final String path;
    public final String peerId;

    @Override
    public final Object invoke(Object arg) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        int mode = this.mode;
        ChatActivity chatScreen = this.host;
        switch (mode) {
            case 0:
                handlePull((CloudResult) arg);
                break;
            case 1:
                LinearLayout linearLayout = (LinearLayout) arg;
                Intrinsics.checkNotNullParameter(linearLayout, "$this$card");
                // arg is reused as the loop cursor. It ends as the first friend whose userId
                // equals peerId, or null when none does.
                Iterator<NearFriend> it = chatScreen.store.loadFriends().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        arg = null;
                        break;
                    }
                    arg = it.next();
                    if (Intrinsics.areEqual(((NearFriend) arg).userId, this.peerId)) {
                        break;
                    }
                }
                NearFriend nearFriend = (NearFriend) arg;
                // When no friend matches, or the match has no display name, the card falls back to
                // the title "Proche".
                String title = nearFriend != null ? nearFriend.displayName : null;
                if (title == null) {
                    title = "Proche";
                }
                android.widget.LinearLayout linearLayout2 = new android.widget.LinearLayout(chatScreen.activity);
                linearLayout2.setOrientation(LinearLayout.VERTICAL);
                linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
                android.widget.ImageView imageView = new android.widget.ImageView(chatScreen.activity);
                // The avatar is 120 dp square, scaled by the screen density. The oval background
                // together with setClipToOutline makes the photo appear round.
                imageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams((int) (120 * chatScreen.density), (int) (120 * chatScreen.density)));
                imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                android.graphics.drawable.GradientDrawable gradientDrawable = new android.graphics.drawable.GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setColor(chatScreen.avatarColor);
                imageView.setBackground(gradientDrawable);
                imageView.setClipToOutline(true);
                int maxSize = (int) (240 * chatScreen.density);
                String path = this.path;
                Intrinsics.checkNotNullParameter(path, "path");
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image size without allocating pixels, so the
                // sample size can be chosen before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                Bitmap bitmap = null;
                // When the file is missing or cannot be decoded, outWidth and outHeight stay at or
                // below 0. bitmap then stays null and the avatar shows only its colored circle.
                if (options.outWidth > 0 && options.outHeight > 0) {
                    BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
                    int sampleSize;
                    if (maxSize > 0) {
                        // Example: density 2 gives maxSize 480. A 2000x1500 photo tries 2000, 1000
                        // and 500 before 250 fits, so inSampleSize becomes 8.
                        int max = Math.max(options.outWidth, options.outHeight);
                        // Double the sample size until the longer side fits into maxSize
                        for (sampleSize = 1; max / sampleSize > maxSize; sampleSize *= 2) {
                        }
                        if (sampleSize < 1) {
                            sampleSize = 1;
                        }
                    } else {
                        sampleSize = 1;
                    }
                    scaledOptions.inSampleSize = sampleSize;
                    bitmap = BitmapFactory.decodeFile(path, scaledOptions);
                }
                imageView.setImageBitmap(bitmap);
                linearLayout2.addView(imageView);
                android.widget.TextView makeTitle = chatScreen.makeTitle(title, 20.0f);
                linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout2.setPadding(0, (int) (10 * chatScreen.density), 0, 0);
                linearLayout2.addView(makeTitle);
                linearLayout.addView(linearLayout2);
                linearLayout.addView(chatScreen.makeInfoText("Photo reçue à proximité — le profil cloud se charge…"));
                linearLayout.addView(chatScreen.primaryButton("Discuter", new PeerTask(2, chatScreen, this.peerId)));
                break;
            case 2:
                List list = (List) arg;
                Intrinsics.checkNotNullParameter(list, "list");
                // Posts the list, with the stored path and peerId, to runOnUiThread so that
                // CallStateRunnable mode 5 runs on the main thread. This branch returns before the
                // shared return below.
                chatScreen.activity.runOnUiThread(new CallStateRunnable(5, list, chatScreen, this.path, this.peerId));
                return unit;
            default:
                handlePull((CloudResult) arg);
                break;
        }
        return unit;
    }

    public PhotoCardBuilder(ChatActivity chatScreen, String path, String peerId, int mode) {
        // super(1) sets the lambda arity to one argument.
        super(1);
        this.mode = mode;
        this.host = chatScreen;
        this.path = path;
        this.peerId = peerId;
    }

    public final void handlePull(CloudResult result) {
        int mode = this.mode;
        String path = this.path;
        ChatActivity chatScreen = this.host;
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(result, "pullRes");
                // reconcilePeers runs first, so resolvePeerId is called on the store after
                // reconciliation.
                chatScreen.store.reconcilePeers();
                NearStore nearStore = chatScreen.store;
                String peerId = this.peerId;
                // In this mode path holds an id, not a file path. When it resolves to a different
                // peer id, mergeConversation is called with the old and resolved ids before the
                // chat opens on the resolved one.
                String resolvePeerId = nearStore.resolvePeerId(path);
                if (!Intrinsics.areEqual(resolvePeerId, path)) {
                    nearStore.mergeConversation(path, resolvePeerId);
                }
                near.chat.NearMessenger.openChat(chatScreen.activity, nearStore, resolvePeerId, new HubUpdateFunction(chatScreen, resolvePeerId, path, peerId, result));
                return;
            default:
                Intrinsics.checkNotNullParameter(result, "r");
                // Any mode other than 0 posts the CloudResult, together with path and peerId, to
                // the UI thread.
                chatScreen.activity.runOnUiThread(new CallStateRunnable(chatScreen, result, path, this.peerId));
                return;
        }
    }
}
