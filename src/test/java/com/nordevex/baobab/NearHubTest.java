/*
 * Drives NearActivity under Robolectric through its hub screen. Each test starts the activity,
 * finds views by their visible text or hint, clicks them and advances the main looper. It then
 * checks the NearStore, toasts, dialogs or a local NearApiServer. The static helpers here are
 * shared with the other hub tests by static import. The server field and ChatActivity's static
 * peer fields are reset after each test, because they would otherwise carry into the next one.
 */
package com.nordevex.baobab;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.chat.ChatActivity;
import app.chat.NearStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.NearApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Near hub's jobs, reached from the started NearActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearHubTest {
    /**
     * Set only by tests that need the cloud API and left null otherwise, which is why tearDown
     * checks it.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of zero closes the server without waiting for open exchanges to finish.
            server.stop(0);
        }
        // ChatActivity keeps the open conversation in static fields, so they are cleared here and
        // assertions on currentPeerId in a later test start from null.
        ChatActivity.currentPeerId = null;
        ChatActivity.currentPeerName = null;
    }

    /** The controller of the last activity started. */
    static ActivityController<NearActivity> controller;

    static NearActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // hub is laid out before the test reads it.
        controller = Robolectric.buildActivity(NearActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        // Runs main-looper tasks posted up to 500 ms of virtual time ahead, including short
        // delayed posts. Tests that need longer delays call idleFor themselves with more time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Walks the tree depth first and collects the non-empty text of every TextView, including
     * EditText and Button subclasses, in child order. Used both for contains checks and in failure
     * messages.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Returns the first view, depth first, whose text equals the given string exactly, or an
     * EditText whose hint equals it. An empty field is therefore found by its hint and a filled
     * one by its content. Returns null when nothing matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || (view instanceof EditText && text.equals(String.valueOf(((EditText) view).getHint()))))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void click(Activity activity, String text) {
        View view = find(root(activity), text);
        // On a miss, the assertion message lists every visible text, which shows what the screen
        // held instead.
        assertNotNull("no view " + text + " in " + texts(root(activity)), view);
        // Idling after the click lets any UI updates that the click handler posted run before the
        // test checks the screen.
        view.performClick();
        idle();
    }

    /** Answers the picker that the last click started with a photo, as the system picker would. */
    static void pickPhoto(Activity activity, String name) throws Exception {
        // Writes a 64×64 JPEG filled with one opaque colour into the cache directory, so the
        // activity can open it through a file Uri.
        File file = new File(activity.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity shadow = shadowOf(activity);
        // Takes the pending result request. The last click must have started an activity for
        // result, or this is null and the assertion fails.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull("no picker started", request);
        // Delivers RESULT_OK with the file Uri as the result data, which is the shape a picker's
        // answer takes.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    String startServer(NearStore store) throws Exception {
        // Port 0 lets the operating system choose a free port, which is then read back from the
        // bound address.
        server = NearApiServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Storing the URL under nearApiUrl points the store's later cloud calls at this server.
        // apply() updates the in-memory preferences at once.
        store.prefs.edit().putString("nearApiUrl", url).apply();
        return url;
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status of 400 or above gives an empty string instead of an exception, so a caller's
        // contains check simply fails and waitFor tries again.
        if (c.getResponseCode() >= 400) {
            return "";
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Polls up to 50 times. Each round sleeps 100 ms of real time, for background threads such as
     * HTTP calls, and 500 ms of virtual looper time, for posted UI work. That is about 5 s of real
     * time, followed by one last check.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
            idle();
        }
        return condition.getAsBoolean();
    }

    static void typeInDialog(String hint, String value) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), hint)).setText(value);
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startShowsBannerAndCards() {
        // A plain intent, with no link or extras, opens the hub itself.
        List<String> shown = texts(root(start(new Intent())));
        for (String expected : new String[]{"Baobab Near", "Stories 24 h", "Mon profil", "Autour de moi",
                "Conversations", "Groupes Near", "Near Cloud"}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
    }

    @Test
    public void profileIsSavedShownAfterRestartAndPublished() throws Exception {
        NearActivity activity = start(new Intent());
        String url = startServer(activity.nearStore);
        click(activity, "Changer la photo de profil");
        pickPhoto(activity, "me.jpg");
        ((EditText) find(root(activity), "Nom affiché")).setText("Awa Mbida");
        ((EditText) find(root(activity), "Bio (160 caractères)")).setText("Photographe à Douala");
        click(activity, "Enregistrer & publier");
        // The user id is read after saving, so it is the id under which the profile was published.
        String userId = activity.nearStore.loadProfile().userId;
        // Publishing does not finish within the click's idle, so the test polls the server until
        // the name appears.
        assertTrue(waitFor(() -> {
            try {
                return get(url + "/v1/profiles/" + userId).contains("Awa Mbida");
            } catch (Exception e) {
                return false;
            }
        }));

        // A new activity instance must read the name and bio back from the store, which shows they
        // were persisted and not just kept in views.
        NearActivity restarted = start(new Intent());
        assertEquals("Awa Mbida", ((EditText) find(root(restarted), "Nom affiché")).getText().toString());
        assertEquals("Photographe à Douala", ((EditText) find(root(restarted), "Bio (160 caractères)")).getText().toString());
    }

    @Test
    public void avatarAndGalleryUpToTen() throws Exception {
        NearActivity activity = start(new Intent());
        click(activity, "Changer la photo de profil");
        pickPhoto(activity, "avatar.jpg");
        assertTrue(activity.nearStore.hasAvatar());
        // Eleven picks against a limit of ten: the eleventh is refused, leaving ten paths and the
        // "gallery full" toast.
        for (int i = 1; i <= 11; i++) {
            click(activity, "Ajouter une photo à la galerie");
            pickPhoto(activity, "g" + i + ".jpg");
        }
        assertEquals(10, activity.nearStore.loadProfile().galleryPaths.size());
        assertEquals("Galerie pleine (max 10)", ShadowToast.getTextOfLatestToast());
        // Clicks the first "Retirer" found depth first, which removes one gallery photo.
        click(activity, "Retirer");
        assertEquals(9, activity.nearStore.loadProfile().galleryPaths.size());
    }

    @Test
    public void addContactByFullIdOnly() {
        NearActivity activity = start(new Intent());
        click(activity, "Ajouter un contact par ID…");
        // A short id is rejected with a toast. Only a full UUID is stored as a friend, and it also
        // opens the chat with that peer.
        typeInDialog("UUID ami", "1234");
        confirmDialog();
        assertEquals("ID invalide — collez l’UUID complet", ShadowToast.getTextOfLatestToast());

        String id = UUID.randomUUID().toString();
        click(activity, "Ajouter un contact par ID…");
        typeInDialog("UUID ami", id);
        typeInDialog("Nom (optionnel)", "Koffi");
        confirmDialog();
        assertTrue(activity.nearStore.isFriend(id));
        assertEquals(id, ChatActivity.currentPeerId);
    }

    @Test
    public void nearCloudUrlAndConnectionTest() throws Exception {
        NearActivity activity = start(new Intent());
        server = NearApiServer.start(0);
        String good = "http://127.0.0.1:" + server.getAddress().getPort();
        // The URL field is found by its current content, which is the store's URL, because find
        // matches displayed text.
        EditText urlField = (EditText) find(root(activity), activity.nearStore.getNearApiUrl());
        // An address where no API server listens, so the sync that follows reports that the device
        // is offline.
        urlField.setText("http://127.0.0.1:1");
        click(activity, "Sauver URL");
        assertEquals("http://127.0.0.1:1", activity.nearStore.getNearApiUrl());
        click(activity, "Synchroniser maintenant");
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Hors ligne")));

        ((EditText) find(root(activity), "http://127.0.0.1:1")).setText(good);
        click(activity, "Sauver URL");
        click(activity, "Synchroniser maintenant");
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Connecté")));
    }

    /**
     * Sends the JSON body with the device token header and requires a 200 answer.
     */
    static void put(String url, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.setRequestProperty("X-Near-Device-Token", token);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void cloudDirectoryAndPresenceShowOnTheHub() throws Exception {
        NearActivity activity = start(new Intent());
        String url = startServer(activity.nearStore);
        String friend = UUID.randomUUID().toString();
        String stranger = UUID.randomUUID().toString();
        // Koffi is stored as a friend beforehand, while Binta Sow stays a stranger, so both
        // directory entries are exercised.
        activity.nearStore.upsertFriend(new app.chat.NearFriend(friend, "Koffi", null, null, 0L, null, null, 124, null));
        for (String[] peer : new String[][]{{friend, "Koffi"}, {stranger, "Binta Sow"}}) {
            // Each peer publishes a profile and then an online presence, authenticated with the
            // token "t-" followed by its id.
            put(url + "/v1/profiles/" + peer[0], "t-" + peer[0], "{\"displayName\":\"" + peer[1] + "\"}");
            put(url + "/v1/presence", "t-" + peer[0], "{\"userId\":\"" + peer[0] + "\",\"online\":true}");
        }
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.NEARBY_WIFI_DEVICES);
        click(activity, "Scanner l’entourage");
        // Advances 46 s of virtual time, so main-looper tasks that the scan posted with long
        // delays also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertTrue(waitFor(() -> texts(root(activity)).contains("Binta Sow")));
        // Redraws the hub so the presence fetched in the meantime is shown as "En ligne".
        activity.renderNearHub();
        assertTrue(waitFor(() -> texts(root(activity)).contains("En ligne")));
    }

    @Test
    public void radarAsksPermissionsThenScansAndStops() {
        NearActivity activity = start(new Intent());
        String[] radar = {android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_ADVERTISE,
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.NEARBY_WIFI_DEVICES};
        // With the permissions denied, the scan must request them and show a toast instead of
        // starting.
        shadowOf(activity.getApplication()).denyPermissions(radar);
        click(activity, "Scanner l’entourage");
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(radar[0]));
        assertEquals("Bluetooth / Nearby requis pour le radar", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(radar);
        click(activity, "Scanner l’entourage");
        // Once the permissions are granted, the same click turns on the radar and starts the mesh.
        assertTrue(activity.nearRadarEnabled && activity.nearMeshOrNull().started);
        click(activity, "Arrêter le scan");
        assertTrue(texts(root(activity)).contains("Joignable actif — radar arrêté"));
    }

    @Test
    public void addLinkAndNotificationExtrasOpenTheConversation() {
        String id = UUID.randomUUID().toString();
        NearActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("baobab://near?add=" + id + "&name=Awa")));
        assertTrue(activity.nearStore.isFriend(id));
        assertTrue(texts(root(activity)).contains("Awa"));

        // Cleared so the next assertion proves that the notification extras set the peer.
        ChatActivity.currentPeerId = null;
        String other = UUID.randomUUID().toString();
        NearActivity opened = start(new Intent().putExtra("baobab_near_open_peer_id", other)
                .putExtra("baobab_near_open_peer_name", "Binta"));
        assertEquals(other, ChatActivity.currentPeerId);
        assertTrue(texts(root(opened)).contains("Binta"));
        // The hub's stories card is absent, because the conversation is shown in its place.
        assertFalse(texts(root(opened)).contains("Stories 24 h"));
    }
}
