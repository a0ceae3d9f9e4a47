/*
 * Handles the results of the activity's pickers and permission requests, with kind choosing which
 * one: a new avatar, a gallery photo, a chat attachment, a logo bitmap, a music folder, a map of
 * permission grants, or a single grant that runs the pending audio callback. Changes go into the
 * activity's stores or into static fields. Peers are greeted again over the mesh and BLE when the
 * avatar or gallery changes. The hub shown in the current tab is redrawn when it depends on the
 * change. The same class also pads a view for system bar and cutout insets, unless the activity is
 * fullscreen or in picture-in-picture.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PickResultHandler implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final BrowserActivity activity;

    /**
     * Selects the branch in onActivityResult, and so the type the result is cast to: a Uri for 0
     * to 4, a Map of Booleans for 5, and a Boolean otherwise; onApplyWindowInsets ignores it.
     */
    public final int kind;

    public PickResultHandler(BrowserActivity browserActivity, int kind) {
        this.kind = kind;
        this.activity = browserActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                Uri uri = (Uri) result;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // A null Uri means the picker was closed without a choice, so nothing changes.
                if (uri != null) {
                    NearStore nearStore = activity.nearStore;
                    if (nearStore == null) {
                        // nearStore is a late-set property; if it was never assigned, this throws
                        // UninitializedPropertyAccessException instead of continuing.
                        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                        throw null;
                    }
                    nearStore.setAvatar(uri);
                    Mesh nearMesh = activity.nearMesh;
                    if (nearMesh != null) {
                        // After the avatar changes, mesh and BLE peers are greeted again, each
                        // only if that transport exists.
                        nearMesh.sendHelloToAll();
                    }
                    Ble nearBle = activity.nearBle;
                    if (nearBle != null) {
                        nearBle.onSessionReady();
                    }
                    ArrayList tabs = activity.tabs;
                    // getOrNull yields null when currentTab is outside tabs, so the hub check then
                    // fails quietly instead of throwing.
                    Tab tab = (Tab) CollectionsKt.getOrNull(tabs, activity.currentTab);
                    String url = tab != null ? tab.url : null;
                    boolean onNearHub = url != null && StringsKt.startsWith(url, "baobab://near", false);
                    if (onNearHub) {
                        // Redraws only when the current tab is the near hub, so it shows the new
                        // picture.
                        activity.renderNearHub();
                    }
                }
                return;
            }
            case 1: {
                Uri uri = (Uri) result;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                if (uri != null) {
                    NearStore nearStore = activity.nearStore;
                    if (nearStore == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                        throw null;
                    }
                    // A null result from addGalleryPhoto means the photo was not added. In that
                    // case only the toast shows and peers are not greeted again, but the hub is
                    // redrawn either way.
                    if (nearStore.addGalleryPhoto(uri) == null) {
                        Toast.makeText(activity, "Galerie pleine (max 10)", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Mesh nearMesh = activity.nearMesh;
                        if (nearMesh != null) {
                            nearMesh.sendHelloToAll();
                        }
                        Ble nearBle = activity.nearBle;
                        if (nearBle != null) {
                            nearBle.onSessionReady();
                        }
                    }
                    ArrayList tabs = activity.tabs;
                    Tab tab = (Tab) CollectionsKt.getOrNull(tabs, activity.currentTab);
                    String url = tab != null ? tab.url : null;
                    boolean onNearHub = url != null && StringsKt.startsWith(url, "baobab://near", false);
                    if (onNearHub) {
                        activity.renderNearHub();
                    }
                }
                return;
            }
            case 2: {
                Uri uri = (Uri) result;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                if (uri != null) {
                    try {
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION; a SecurityException, for
                        // example on a URI that cannot be persisted, is ignored so the attachment
                        // still goes through.
                        activity.getContentResolver().takePersistableUriPermission(uri, 1);
                    }
                    catch (SecurityException e) {
                    }
                    ChatActivity.companion.getClass();
                    // The URI is stored in the static field whether or not the near hub is
                    // showing. Only on the hub is a ChatActivity built at once over the hub views
                    // and store, with sendPendingAttachment called on it.
                    ChatActivity.pendingAttachmentUri = uri;
                    ArrayList tabs = activity.tabs;
                    Tab tab = (Tab) CollectionsKt.getOrNull(tabs, activity.currentTab);
                    String url = tab != null ? tab.url : null;
                    boolean onNearHub = url != null && StringsKt.startsWith(url, "baobab://near", false);
                    if (onNearHub) {
                        ScrollView hubScroll = activity.hubScroll;
                        if (hubScroll == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("hubScroll");
                            throw null;
                        }
                        LinearLayout hubContent = activity.hubContent;
                        if (hubContent == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("hubContent");
                            throw null;
                        }
                        LinearLayout nearChatHost = activity.nearChatHost;
                        if (nearChatHost == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nearChatHost");
                            throw null;
                        }
                        NearStore nearStore = activity.nearStore;
                        if (nearStore == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                            throw null;
                        }
                        ResultLambda resultLambda = new ResultLambda(activity, 2);
                        HubMenuAction hubMenuAction = new HubMenuAction(activity, 3);
                        // This ChatActivity is not kept after the send call. Apart from the
                        // activity, the views, the store, a ResultLambda and a HubMenuAction, its
                        // callbacks are StatelessAction values.
                        new ChatActivity(activity, hubScroll, hubContent, nearChatHost, nearStore, StatelessAction.nothing, StatelessAction.nothing, StatelessAction.nothing, StatelessAction.nothing, resultLambda, StatelessAction.nothing, StatelessAction.notScanning, StatelessAction.noPeers, StatelessAction.noStatus, hubMenuAction).sendPendingAttachment();
                    }
                }
                return;
            }
            case 3: {
                Uri uri = (Uri) result;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                if (uri != null) {
                    try {
                        InputStream inputStream = activity.getContentResolver().openInputStream(uri);
                        if (inputStream == null) {
                            // No stream means no logo and no toast.
                            return;
                        }
                        try {
                            Bitmap bitmap = null;
                            byte[] bytes = ByteStreamsKt.readBytes(inputStream);
                            // An empty file leaves bitmap null, which also ends without a toast.
                            if (bytes.length != 0) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first pass reads only the image size; a size of 0 or less
                                // means the decoder did not recognise the bytes as an image.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                                if (options.outWidth > 0 && options.outHeight > 0) {
                                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                                    int maxSide = Math.max(options.outWidth, options.outHeight);
                                    // Downsample until the longest side is at most 512 px
                                    int sampleSize;
                                    // A 3000-pixel side tests 3000, 1500 and 750 at sizes 1, 2 and
                                    // 4, then stops at 8, where it is 375; a side of 512 or less
                                    // keeps size 1.
                                    for (sampleSize = 1; maxSide / sampleSize > 512; sampleSize *= 2) {
                                    }
                                    decodeOptions.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
                                }
                            }
                            if (bitmap != null) {
                                HubBuilder.INSTANCE.getClass();
                                // The logo is kept in a static field on HubBuilder, and the QR hub
                                // is redrawn only if it is the current tab.
                                HubBuilder.logo = bitmap;
                                ArrayList tabs = activity.tabs;
                                Tab tab = (Tab) CollectionsKt.getOrNull(tabs, activity.currentTab);
                                String url = tab != null ? tab.url : null;
                                boolean onQrHub = url != null && StringsKt.startsWith(url, "baobab://qr", false);
                                if (onQrHub) {
                                    activity.renderQrHub();
                                }
                            }
                        }
                        catch (Throwable thrown) {
                            CloseableKt.closeFinally(inputStream, thrown);
                            // closeFinally closes the stream and the error is rethrown; an
                            // Exception rethrown here reaches the outer catch, so the failure
                            // toast is shown.
                            throw thrown;
                        }
                        CloseableKt.closeFinally(inputStream, null);
                        return;
                    }
                    catch (Exception e) {
                    }
                    // Reached only after an Exception from opening, reading or decoding; every
                    // normal path returns earlier.
                    Toast.makeText(activity, "Impossible de charger le logo", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 4: {
                Uri uri = (Uri) result;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                if (uri != null) {
                    try {
                        activity.getContentResolver().takePersistableUriPermission(uri, 1);
                    }
                    catch (SecurityException e) {
                    }
                    HubStore hubStore = activity.musicStore;
                    if (hubStore == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("musicStore");
                        throw null;
                    }
                    String lastPathSegment = uri.getLastPathSegment();
                    String name = "Dossier";
                    String folderName;
                    if (lastPathSegment != null) {
                        // The part after the first ':' becomes the folder name, so "primary:Music"
                        // gives "Music"; a segment without ':' is used whole.
                        folderName = StringsKt.substringAfter(lastPathSegment, ':', lastPathSegment);
                    } else {
                        folderName = "Dossier";
                    }
                    // The playlists are copied into a new list so the new entry can be inserted
                    // before saving.
                    ArrayList playlists = new ArrayList(hubStore.playlists());
                    boolean isNew = true;
                    if (!playlists.isEmpty()) {
                        Iterator iterator = playlists.iterator();
                        while (iterator.hasNext()) {
                            // A folder already stored with the same tree URI string is not added
                            // again, but the list is still saved and the hub redrawn.
                            if (Intrinsics.areEqual(((MusicPlaylist) iterator.next()).treeUri, uri.toString())) {
                                isNew = false;
                                break;
                            }
                        }
                    }
                    if (isNew) {
                        String id = uri.toString();
                        Intrinsics.checkNotNullExpressionValue(id, "toString(...)");
                        // A blank folder name falls back to the raw last path segment; if that is
                        // null, the name stays "Dossier".
                        if (!StringsKt.isBlank(folderName) || (folderName = uri.getLastPathSegment()) != null) {
                            name = folderName;
                        }
                        String treeUri = uri.toString();
                        Intrinsics.checkNotNullExpressionValue(treeUri, "toString(...)");
                        // The new playlist goes to the front, with the URI string used as both its
                        // id and its tree URI.
                        playlists.add(0, new MusicPlaylist(id, name, treeUri));
                    }
                    hubStore.savePlaylists(playlists);
                    ArrayList tabs = activity.tabs;
                    Tab tab = (Tab) CollectionsKt.getOrNull(tabs, activity.currentTab);
                    String url = tab != null ? tab.url : null;
                    boolean onMusicHub = url != null && StringsKt.startsWith(url, "baobab://music", false);
                    if (onMusicHub) {
                        activity.renderMusicHub();
                    }
                }
                return;
            }
            case 5: {
                Map map = (Map) result;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(map, "result");
                Collection values = map.values();
                // An empty result map (request cancelled) grants nothing, so the scan does not start.
                boolean allGranted = !values.isEmpty();
                if (!values.isEmpty()) {
                    Iterator iterator = values.iterator();
                    while (iterator.hasNext()) {
                        // One false is enough to deny, so the scan starts only when every
                        // requested permission was granted.
                        if (!(Boolean) iterator.next()) {
                            allGranted = false;
                            break;
                        }
                    }
                }
                if (allGranted) {
                    activity.startNearScan();
                }
                else {
                    Toast.makeText(activity, "Permissions Nearby / Bluetooth requises", Toast.LENGTH_LONG).show();
                }
                return;
            }
            default: {
                boolean granted = (Boolean) result;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The callback is cleared before it runs, so it is used at most once, and a denied
                // request drops it.
                kotlin.jvm.functions.Function0 pendingCallback = activity.pendingAudioCallback;
                activity.pendingAudioCallback = null;
                if (granted) {
                    if (pendingCallback != null) {
                        pendingCallback.invoke();
                    }
                }
                else {
                    Toast.makeText(activity, "Micro requis pour les messages vocaux", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(view, "v");
        // System bars and the display cutout are combined, so the padding clears both.
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        boolean isInPictureInPictureMode = activity.isInPictureInPictureMode();
        // In fullscreen or picture-in-picture the padding is removed so content fills the window;
        // otherwise each inset becomes padding on that side.
        if (!activity.fullscreen && !isInPictureInPictureMode) {
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
        else {
            view.setPadding(0, 0, 0, 0);
        }
        // The same insets are returned, so they are not consumed here.
        return windowInsets;
    }
}
