package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import imaging.BitmapSizing;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Two Function1 values of the chat screen with captured values a and b; kind picks the job.
 * Kind 4 builds the "my profile" hub card (a: ChatActivity, b: NearProfile; the argument is the
 * card). Kind 5 receives the result of the last-resort cloud upload of an attachment
 * (a: ChatActivity, b: peer id; the argument is the CloudResult).
 */
public final class IndexedAction extends Lambda implements Function1 {
    public final Object a;
    public final int kind;
    public final Object b;

    public IndexedAction(Object a, int kind, Object b) {
        super(1);
        this.a = a;
        this.kind = kind;
        this.b = b;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 4:
                buildProfileCard((ChatActivity) this.a, (NearProfile) this.b, (LinearLayout) value);
                return Unit.INSTANCE;
            default: {
                // Called from the upload worker: the screen is touched on the UI thread.
                final ChatActivity chat = (ChatActivity) this.a;
                final String peerId = (String) this.b;
                final CloudResult result = (CloudResult) value;
                chat.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatActivity.replyTo = null;
                        chat.toast(result.message);
                        String name = ChatActivity.currentPeerName;
                        chat.showConversation(peerId, name == null ? "Ami" : name, true);
                    }
                });
                return Unit.INSTANCE;
            }
        }
    }

    /** Own avatar, id, name and bio with save & publish, avatar and gallery pickers. */
    private static void buildProfileCard(ChatActivity chat, NearProfile profile, LinearLayout card) {
        ImageView avatar = chat.avatarView(72, profile.userId);
        // The own photo is on disk (avatar, else the first gallery photo), not among the peers'.
        File photo = chat.store.findAvatarFile();
        if (photo != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getPath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = BitmapSizing.sampleSize(bounds.outWidth, bounds.outHeight, (int) (144 * chat.density));
            Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), options);
            if (bitmap != null) {
                avatar.setImageBitmap(bitmap);
            }
        }
        card.addView(avatar);
        card.addView(chat.makeTitle("Mon profil", 18.0F));
        if (!chat.store.hasAvatar()) {
            card.addView(chat.makeInfoText("Ajoutez une photo de profil pour \u00eatre visible et discuter."));
        }
        card.addView(ChatActivity.createMonospaceView(chat, profile.userId));
        card.addView(chat.spacer(8));
        EditText name = new EditText(chat.activity);
        name.setHint("Nom affich\u00e9");
        name.setText(profile.displayName);
        name.setTextColor(chat.textColor);
        name.setHintTextColor(chat.mutedColor);
        card.addView(name);
        EditText bio = new EditText(chat.activity);
        bio.setHint("Bio (160 caract\u00e8res)");
        bio.setText(profile.bio);
        bio.setTextColor(chat.textColor);
        bio.setHintTextColor(chat.mutedColor);
        card.addView(bio);
        card.addView(chat.primaryButton("Enregistrer & publier", new RequestTask(chat, name, bio, 6)));
        card.addView(chat.secondaryButton("Changer la photo de profil", new MenuActionHandler(chat, 11)));
        card.addView(chat.secondaryButton("Ajouter une photo \u00e0 la galerie", new MenuActionHandler(chat, 12)));
        List<String> gallery = profile.galleryPaths;
        if (!gallery.isEmpty()) {
            card.addView(chat.makeInfoText("Galerie : " + gallery.size() + " photo" + (gallery.size() > 1 ? "s" : "")));
            for (String path : gallery) {
                LinearLayout row = new LinearLayout(chat.activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView label = chat.makeInfoText(new File(path).getName());
                label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                row.addView(label);
                row.addView(chat.chipButton("Retirer", new PeerTask(0, chat, path)));
                card.addView(row);
            }
        }
    }
}
