/*
 * Runs one ChatActivity action, chosen by an integer kind, as a no-argument Kotlin function. The
 * actions hang up or refuse calls, leave a conversation for the hub, open media or avatar pickers,
 * build dialogs for a new group or a new friend, upload the newest gallery photo, toggle scanning,
 * and check the connection or the profile. Every action reads or changes state held on the screen
 * or in static ChatActivity fields. Many end with onRefresh so the screen redraws from that state.
 */
package app.chat;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import near.chat.NearMessenger;
import app.nearby.NotificationHelper;

/**
 * One handler per menu action, chosen by kind. invoke() runs the action and returns the unit value.
 */
public final class MenuActionHandler extends Lambda implements Function0 {
    public final ChatActivity screen;
    public final int kind;

    public MenuActionHandler(ChatActivity chatScreen, int kind) {
        // Arity 0 matches Function0, so callers invoke it with no arguments.
        super(0);
        this.kind = kind;
        this.screen = chatScreen;
    }

    @Override
    public final Object invoke() {
        // Returning Unit lets Kotlin callers treat this as a () -> Unit.
        Unit unit = Unit.INSTANCE;
        perform();
        return unit;
    }

    public final void perform() {
        // Cases 0–3 share the same preamble and then hang up (0, 1) or refuse (2, 3) an internet
        // call (0, 2) or a mesh call (1, 3). Each ends with a refresh so the screen reflects the
        // new call state.
        switch (this.kind) {
            case 0: {
                AppCompatActivity activity = this.screen.activity;
                Intrinsics.checkNotNullParameter(activity, "ctx");
                // The incoming-call alert and the call notification are removed before the call
                // ends, so neither stays on screen once the call is gone.
                util.IncomingCallAlert.dismissIncomingAlert(activity);
                NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                NearCallManager callManager = NearCallManager.INSTANCE;
                NearCallManager.endCall(true);
                this.screen.onRefresh.invoke();
                return;
            }
            case 1: {
                AppCompatActivity activity = this.screen.activity;
                Intrinsics.checkNotNullParameter(activity, "ctx");
                util.IncomingCallAlert.dismissIncomingAlert(activity);
                NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                NearCallController.endCall();
                this.screen.onRefresh.invoke();
                return;
            }
            case 2: {
                AppCompatActivity activity = this.screen.activity;
                Intrinsics.checkNotNullParameter(activity, "ctx");
                util.IncomingCallAlert.dismissIncomingAlert(activity);
                NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                NearCallManager callManager = NearCallManager.INSTANCE;
                NearCallManager.rejectCall();
                this.screen.onRefresh.invoke();
                return;
            }
            case 3: {
                AppCompatActivity activity = this.screen.activity;
                Intrinsics.checkNotNullParameter(activity, "ctx");
                util.IncomingCallAlert.dismissIncomingAlert(activity);
                NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                NearCallController.rejectCall();
                this.screen.onRefresh.invoke();
                return;
            }
            case 4: {
                // No call is started; the user is only told which link is needed.
                this.screen.showToast("Internet ou proximité BLE requis pour appeler");
                return;
            }
            case 5: {
                ChatActivity.companion.getClass();
                // Leaving a conversation clears the call state, the static current peer and the
                // search text. It then hides the chat host and shows the hub scroll view, so the
                // following refresh draws the hub.
                ChatCompanion.clearCallState();
                ChatActivity.currentPeerId = null;
                ChatActivity.currentPeerName = null;
                ChatActivity.searchQuery = "";
                this.screen.nearChatHost.setVisibility(View.GONE);
                this.screen.hubScroll.setVisibility(View.VISIBLE);
                this.screen.onRefresh.invoke();
                return;
            }
            case 6: {
                this.screen.onPickChatMedia.invoke();
                return;
            }
            case 7: {
                ArrayList friends = this.screen.store.loadFriends();
                // With fewer than two friends only a toast appears and no dialog is built.
                if (friends.size() < 2) {
                    this.screen.showToast("Ajoutez au moins 2 amis");
                } else {
                    AppCompatActivity activity = this.screen.activity;
                    EditText editText = new EditText(activity);
                    editText.setHint("Nom du groupe");
                    editText.setTextColor(Color.parseColor("#1C2820"));
                    editText.setHintTextColor(Color.parseColor("#5A6A5F"));
                    // One array holds one flag per friend. The same instance is given to the
                    // dialog as its initial state, to CheckedItemsListener and to
                    // PeerSendClickListener, so all three share one selection state.
                    boolean[] checked = new boolean[friends.size()];
                    // Names are added in friends order, so list row i matches friends.get(i) and
                    // checked[i].
                    ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(friends, 10));
                    Iterator it = friends.iterator();
                    while (it.hasNext()) {
                        names.add(((NearFriend) it.next()).displayName);
                    }
                    Object[] array = names.toArray(new String[0]);
                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    // Padding is given in dp and scaled by density; at density 2.0 that is 32 px
                    // at the sides and 16 px at top and bottom.
                    linearLayout.setPadding((int) (16 * this.screen.density), (int) (8 * this.screen.density), (int) (16 * this.screen.density), (int) (8 * this.screen.density));
                    linearLayout.addView(editText);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Nouveau groupe");
                    builder.setView(linearLayout);
                    Object[] choices = (CharSequence[]) array;
                    CheckedItemsListener checkedItemsListener = new CheckedItemsListener(checked);
                    builder.setMultiChoiceItems((CharSequence[]) choices, checked, checkedItemsListener);
                    // PeerSendClickListener gets the name field, the friend list and the checked
                    // flags, and acts only when Créer is pressed.
                    builder.setPositiveButton("Créer", new PeerSendClickListener(editText, friends, this.screen, checked));
                    builder.setNegativeButton("Annuler", null);
                    builder.show();
                }
                return;
            }
            case 8: {
                // The outcome of the connection test is handed to MainScreenAction kind 1.
                NearMessenger.testConnection(this.screen.activity, this.screen.store, new MainScreenAction(this.screen, 1));
                return;
            }
            case 9: {
                this.screen.onPickGallery.invoke();
                return;
            }
            case 10: {
                List photos = this.screen.store.loadProfile().galleryPaths;
                Intrinsics.checkNotNullParameter(photos, "<this>");
                // Takes the last gallery path, or null when the gallery is empty.
                String photoPath = (String) (photos.isEmpty() ? null : photos.get(photos.size() - 1));
                if (photoPath == null) {
                    this.screen.showToast("Ajoutez d’abord une photo");
                } else {
                    MainScreenAction cardRenderer = new MainScreenAction(this.screen, 6);
                    NearStore nearStore = this.screen.store;
                    Intrinsics.checkNotNullParameter(nearStore, "store");
                    String apiUrl = StringsKt.trimEnd(StringsKt.trim(nearStore.getNearApiUrl()).toString(), '/');
                    boolean missingUrl = apiUrl.length() == 0;
                    if (missingUrl) {
                        // With no URL, the failure goes straight to the same renderer the upload
                        // would use, and no thread is started.
                        cardRenderer.invoke(new CloudResult(false, "URL manquante", 0, 4, null));
                    } else {
                        // The upload runs on a newly started thread (start true, not a daemon,
                        // default name and priority). CloudUploadTask receives the photo path, the
                        // URL, the store and the renderer for its result.
                        ThreadsKt.thread(true, false, null, null, -1, new CloudUploadTask(photoPath, apiUrl, nearStore, cardRenderer));
                    }
                }
                return;
            }
            case 11: {
                this.screen.onPickAvatar.invoke();
                return;
            }
            case 12: {
                this.screen.onPickGallery.invoke();
                return;
            }
            case 13: {
                (((Boolean) this.screen.isScanning.invoke()).booleanValue() ? this.screen.onStopScan : this.screen.onRequestScanPermissions).invoke();
                return;
            }
            case 14: {
                AppCompatActivity activity = this.screen.activity;
                // The dialog has two fields, a friend id and an optional name. ClickHandler3 kind
                // 1 reads both when Ajouter is pressed.
                EditText friendIdInput = new EditText(activity);
                friendIdInput.setHint("UUID ami");
                friendIdInput.setTextColor(Color.parseColor("#1C2820"));
                friendIdInput.setHintTextColor(Color.parseColor("#5A6A5F"));
                EditText nameInput = new EditText(activity);
                nameInput.setHint("Nom (optionnel)");
                nameInput.setTextColor(Color.parseColor("#1C2820"));
                nameInput.setHintTextColor(Color.parseColor("#5A6A5F"));
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // These sides use 24 dp, wider than the 16 dp of the group dialog.
                linearLayout.setPadding((int) (24 * this.screen.density), (int) (8 * this.screen.density), (int) (24 * this.screen.density), (int) (8 * this.screen.density));
                linearLayout.addView(friendIdInput);
                linearLayout.addView(nameInput);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Ajouter un ami");
                builder.setView(linearLayout);
                builder.setPositiveButton("Ajouter", new ClickHandler3(friendIdInput, this.screen, nameInput, 1));
                builder.setNegativeButton("Annuler", null);
                builder.show();
                return;
            }
            case 15: {
                ChatActivity.companion.getClass();
                // Cases 15 and 16 behave the same: they drop the pending profile id and refresh.
                ChatActivity.pendingProfileId = null;
                this.screen.onRefresh.invoke();
                return;
            }
            case 16: {
                ChatActivity.companion.getClass();
                ChatActivity.pendingProfileId = null;
                this.screen.onRefresh.invoke();
                return;
            }
            default: {
                // Kind 17 and every other unmatched kind land here; the validation result goes to
                // MainScreenAction kind 14.
                NearMessenger.validateProfile(this.screen.store, new MainScreenAction(this.screen, 14));
                return;
            }
        }
    }
}
