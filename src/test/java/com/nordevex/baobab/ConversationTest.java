/*
 * Robolectric tests that drive the Near chat screens end to end against a local NearApiServer.
 * Each test starts a NearActivity, saves the server's URL as nearApiUrl in the app's prefs and
 * adds a contact through the UI dialogs. It then sends, receives and edits messages, checking the
 * server's JSON, the app's nearStore, toasts and the texts shown on screen. Writes in the peer's
 * name go straight to the server over HttpURLConnection, so the app sees them only through its own
 * polling; waitFor and waitLong advance the main looper until that happens. ChatActivity keeps
 * static state, which tearDown resets after every test.
 */
package com.nordevex.baobab;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import app.chat.ChatActivity;
import com.google.android.gms.nearby.connection.Air;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.NearApiServer;

import static com.nordevex.baobab.NearHubTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Conversations of the Near chat, reached from the started NearActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {
    /**
     * Created in useNearApi, so it stays null in a test that never reaches it; tearDown checks for
     * that before stopping.
     */
    private HttpServer server;
    private NearActivity activity;
    private String url;
    private String me;
    /**
     * A fresh random id per test instance, so stored messages and server records of one test never
     * match another's contact.
     */
    private final String peer = UUID.randomUUID().toString();
    /**
     * Sent as X-Near-Device-Token by asPeer and peerMedia; this header is what makes the server
     * treat those requests as the peer's.
     */
    private final String peerToken = "peer-token";

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges to end.
        if (server != null) server.stop(0);
        // These ChatActivity fields are static, so they outlive the activity; resetting them keeps
        // one test's open chat, reply, search, groups or profile from leaking into the next.
        ChatActivity.currentPeerId = null;
        ChatActivity.currentPeerName = null;
        ChatActivity.replyTo = null;
        ChatActivity.pendingProfileId = null;
        ChatActivity.searchQuery = "";
        ChatActivity.groups = java.util.Collections.emptyList();
        ChatActivity.cachedGroups = java.util.Collections.emptyList();
        // A test can end with a recording still running, so the recorder is released before its
        // reference is dropped.
        if (ChatActivity.recorder != null) ChatActivity.recorder.release();
        ChatActivity.recorder = null;
        ChatActivity.player = null;
        ChatActivity.playingMessageId = null;
        ChatActivity.composerRecording = false;
        // Call state and the simulated Air radio are process-wide too and are cleared for the same
        // reason.
        app.chat.ChatCompanion.clearCallState();
        Air.reset();
    }

    /** FileProvider keeps the first test's app folders; each Robolectric test has its own. */
    @org.junit.Before
    public void forgetFileProviderRoots() throws Exception {
        // Reads a private static field by reflection; if the field were renamed, getDeclaredField
        // would throw and every test would fail during setup.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the app against the Near API stand-in and opens a conversation with the contact Koffi. */
    private void openChatWithKoffi() throws Exception {
        // Order matters: useNearApi writes to this activity's nearStore, and the contact is added
        // last so the chat it opens already points at the new server.
        activity = start(new Intent());
        useNearApi();
        addContact(peer, "Koffi");
    }

    /** Points the started app at a new Near API stand-in. */
    private void useNearApi() throws Exception {
        // Port 0 lets the system pick a free port; the URL then reads back the port actually
        // bound.
        server = NearApiServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        // apply() updates the in-memory prefs at once, so the app uses the new URL on its next
        // request even though the disk write is deferred.
        activity.nearStore.prefs.edit().putString("nearApiUrl", url).apply();
        // The app's own user id, used as toId in peer messages and in typing and story queries.
        me = activity.nearStore.loadProfile().userId;
    }

    /**
     * Fills both fields of the add-contact dialog and confirms it; the tests then find the chat
     * composer, so confirming opens the conversation with that contact.
     */
    private void addContact(String id, String name) {
        click(activity, "Ajouter un contact par ID…");
        typeInDialog("UUID ami", id);
        typeInDialog("Nom (optionnel)", name);
        confirmDialog();
    }

    /**
     * Does not wait for delivery; callers poll the server with waitFor when they need the message
     * to have arrived.
     */
    private void send(String text) {
        ((EditText) find(root(activity), "Message")).setText(text);
        click(activity, "Envoyer");
    }

    private JSONArray serverMessages(String user) throws Exception {
        // userId selects whose messages the server returns; the tests pass the peer's id to see
        // what the app sent to the peer.
        String body = get(url + "/v1/messages?userId=" + user);
        // An empty body counts as no messages, so length() and toString() still work; for example,
        // right after the empty send in the first test the length is 0. A non-empty body must be
        // an object with a messages array, or JSONObject throws.
        return body.isEmpty() ? new JSONArray() : new JSONObject(body).getJSONArray("messages");
    }

    /** Opens the chat with Koffi, sends a first text and gives its id once the server holds it. */
    private String firstSentId(String text) throws Exception {
        openChatWithKoffi();
        send(text);
        // The id is read from index 0, which is this message only because openChatWithKoffi just
        // started a new, empty server.
        assertTrue(waitFor(() -> serverHas(peer, text)));
        return serverMessages(peer).getJSONObject(0).getString("id");
    }

    private boolean serverHas(String user, String fragment) {
        // The match is a substring of the whole array's JSON text, so a fragment may hit any
        // field: a file name, "\"kind\":\"audio\"" or an emoji value.
        try {
            return serverMessages(user).toString().contains(fragment);
        } catch (Exception e) {
            // A refused connection or bad JSON counts as not yet, so a waitFor loop keeps polling
            // instead of failing on a transient error.
            return false;
        }
    }

    /** A write as the peer, the second user of the stand-in. */
    private int asPeer(String method, String path, JSONObject body) throws Exception {
        // Builds a JSON write signed with the peer's token; the body is UTF-8 so accented French
        // text reaches the server intact.
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Near-Device-Token", peerToken);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and blocks until the server answers; most callers
        // ignore the returned status.
        return c.getResponseCode();
    }

    private boolean shown(String text) {
        // Exact match against each shown text, not a substring, so "Famille (3)" must equal a
        // whole label.
        return texts(root(activity)).contains(text);
    }

    private View startingWith(View view, String prefix) {
        // Returns the first text with the prefix, found again by its full text; with no match it
        // returns null, and the callers click the result directly.
        for (String t : texts(view)) {
            if (t.startsWith(prefix)) return find(view, t);
        }
        return null;
    }

    private void longPress(String text) {
        // The listener usually sits on the message row rather than on the text itself, so the loop
        // climbs the parents until Robolectric's shadow reports a long-click listener.
        View view = find(root(activity), text);
        while (org.robolectric.Shadows.shadowOf(view).getOnLongClickListener() == null) view = (View) view.getParent();
        view.performLongClick();
        // Idling lets the menu dialog appear before chooseItem reads the latest dialog.
        idle();
    }

    /** Clicks the nearest view holding a click listener around the text (rows, header blocks). */
    private void tap(String text) {
        View view = find(root(activity), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** A shown picture of a message (220 dp tall, opens on tap), or null. */
    private View image(View view) {
        // A view counts only if it is an ImageView with a drawable, takes clicks and is exactly
        // 220 dp tall in pixels. At density 1.0 that is 220 px, at 2.0 it is 440 px, so avatars
        // and icons of other sizes are skipped.
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                && view.hasOnClickListeners() && view.getLayoutParams().height == (int) (220 * activity.getResources().getDisplayMetrics().density)) {
            return view;
        }
        // Depth-first search in child order, so the first matching picture in the tree is
        // returned.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = image(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void chooseItem(String label) {
        // Works on the most recently shown dialog, which must be an AlertDialog with a list, such
        // as the long-press menu or the emoji choices.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares String.valueOf of each adapter item to the label exactly; a label that is
            // only a prefix does not match.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A view built by the adapter for that row is passed along, and the position
                // doubles as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Idling runs what the choice posts, such as the next dialog or a toast, before
                // the test goes on.
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }


    /** Like waitFor, for the app's slower polls (up to two minutes of the app's time). */
    private static boolean waitLong(java.util.function.BooleanSupplier condition) throws Exception {
        // Each of the 60 rounds sleeps 50 ms of real time so background HTTP work can finish, then
        // moves the looper's clock 2 s. That is 120 s of app time against about 3 s of sleep.
        for (int i = 0; i < 60; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        // A last check after the final clock advance, so a change made in round 60 still counts.
        return condition.getAsBoolean();
    }

    /** A message of the peer to me (or to a group), posted to the stand-in in the peer's name. */
    private JSONObject fromPeer(String text) throws Exception {
        // A random id makes every posted message distinct. Callers override kind, toId or groupId
        // with later put calls, which replace the earlier values.
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("fromId", peer).put("fromName", "Koffi")
                .put("toId", me).put("text", text).put("kind", "text");
    }

    /** Uploads bytes in the peer's name; returns the media id. */
    private String peerMedia(String name, byte[] bytes) throws Exception {
        // The file name goes into the query string unencoded, so the names passed here are plain
        // ASCII.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/v1/media?name=" + name).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Near-Device-Token", peerToken);
        // The raw bytes form the body; the response must be JSON holding mediaId, and an error
        // status makes getInputStream throw.
        c.getOutputStream().write(bytes);
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("mediaId");
    }

    private boolean toasted(String text) {
        // Calling equals on the expected text means a null latest toast gives false rather than an
        // exception.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Unlike chooseItem, this does not idle, so several boxes of a multi-choice dialog can be
     * ticked before confirmDialog.
     */
    private static void checkItem(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void sendTextGoesToTheCloudAndEmptyInputSendsNothing() throws Exception {
        openChatWithKoffi();
        // Clicking Envoyer with an empty composer must post nothing; the count of 0 relies on the
        // empty-body rule in serverMessages.
        click(activity, "Envoyer");
        assertEquals(0, serverMessages(peer).length());
        assertTrue(shown("Aucun message — texte, photo ou vocal. Proximité d’abord, sinon file Internet."));

        send("Bonjour Koffi");
        assertTrue(waitFor(() -> serverHas(peer, "Bonjour Koffi")));
        assertTrue(shown("Bonjour Koffi"));
        // After a send, the composer is cleared.
        assertEquals("", ((EditText) find(root(activity), "Message")).getText().toString());
        // String.valueOf turns a missing toast into "null", so the check just fails and keeps
        // waiting instead of throwing.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Connecté")));
    }

    @Test
    public void unreachableContactGoesAsAMeshRelayNotToTheCloudAndADirectLinkSkipsTheRelay() throws Exception {
        // radarOn starts the app with the mesh radar running; Awa is then linked as a neighbour,
        // while Koffi has no direct link.
        activity = MeshTest.radarOn();
        useNearApi();
        Air.Remote awa = Air.join("Bzzzzzzzz|Awa");
        MeshTest.linkAwa(activity, awa, UUID.randomUUID().toString(), null);
        addContact(peer, "Koffi");
        send("Passe par Awa");
        // With no direct route to Koffi, the message must leave as a relay packet through Awa,
        // addressed to the peer and signed with the app's own id.
        assertTrue(waitFor(() -> MeshTest.packet(awa, "relay") != null));
        JSONObject relay = MeshTest.packet(awa, "relay");
        assertEquals(peer, relay.getString("to"));
        assertEquals(me, relay.getString("from"));
        assertEquals("Passe par Awa", relay.getJSONObject("payload").getString("text"));
        assertTrue(ShadowToast.showedToast("Diffusé · mesh et personnes en ligne"));
        // The status line reports the message as in transit over the mesh.
        assertEquals("Mesh · en transit", activity.nearStatus);

        Air.Remote koffi = Air.join("Bzzzzzzzx|Koffi");
        // Koffi now advertises the mesh service; the hello below tells the app his user id, after
        // which resolveEndpoint can route to him.
        koffi.advertise(MeshTest.SERVICE);
        assertTrue(waitFor(() -> !koffi.connected().isEmpty()));
        MeshTest.send(koffi, koffi.connected().iterator().next(), new JSONObject().put("t", "hello").put("userId", peer)
                .put("name", "Koffi").put("bio", "").put("pubKey", "").put("mesh", 1));
        assertTrue(waitFor(() -> activity.nearMeshOrNull().resolveEndpoint(peer) != null));
        send("Directement");
        // The second send must reach Koffi directly as a chat packet.
        assertTrue(waitFor(() -> MeshTest.packet(koffi, "chat") != null
                && "Directement".equals(MeshTest.packet(koffi, "chat").optString("text"))));
        // The relay packet seen by Awa still carries the first message's id, so the direct send
        // made no new relay through her.
        assertEquals(relay.getString("id"), MeshTest.packet(awa, "relay").getString("id"));
        // Until its radio ack, the direct one also waits for the Internet; the relayed one does not.
        assertTrue(waitFor(() -> serverHas(peer, "Directement")));
        // The relayed message never reaches the server, while the direct one does.
        assertFalse(serverHas(peer, "Passe par Awa"));
    }

    @Test
    public void longPressCopiesTheMessageText() throws Exception {
        openChatWithKoffi();
        send("À copier");
        longPress("À copier");
        chooseItem("Copier");
        // The long-press Copy item must put the exact message text on the system clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("À copier", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copié", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickReactionIsStoredShownAndSentToTheCloud() throws Exception {
        openChatWithKoffi();
        send("Photo du marché");
        assertTrue(waitFor(() -> serverHas(peer, "Photo du marché")));
        longPress("Photo du marché");
        chooseItem("Réagir");
        chooseItem("\u2764\ufe0f");
        // The reaction is kept in the reactionsJson of the first stored message, drawn in the
        // chat, and posted to the server as an emoji field.
        assertTrue(activity.nearStore.loadMessages(peer).get(0).reactionsJson.contains("\u2764\ufe0f"));
        assertTrue(texts(root(activity)).stream().anyMatch(t -> t.contains("\u2764\ufe0f")));
        assertTrue(waitFor(() -> serverHas(peer, "\"emoji\":\"\u2764\ufe0f\"")));
    }

    @Test
    public void replyCarriesReplyTo() throws Exception {
        String firstId = firstSentId("On se voit demain ?");
        longPress("On se voit demain ?");
        chooseItem("Répondre");
        // The reply preview is a text that contains the quoted message but is not the message row
        // itself.
        assertTrue(texts(root(activity)).stream().anyMatch(t -> t.contains("On se voit demain ?") && !t.equals("On se voit demain ?")));
        send("Oui, à 10 h");
        assertTrue(waitFor(() -> serverHas(peer, "Oui, à 10 h")));
        JSONArray all = serverMessages(peer);
        // The reply is the last message held for the peer, and its replyToId must be the first
        // message's server id.
        JSONObject reply = all.getJSONObject(all.length() - 1);
        assertEquals(firstId, reply.getString("replyToId"));
        // Once the reply is sent, the static reply target is cleared.
        assertNull(ChatActivity.replyTo);
    }

    @Test
    public void searchFiltersAndClears() throws Exception {
        openChatWithKoffi();
        send("Le riz est prêt");
        send("Rendez-vous au port");
        ((EditText) find(root(activity), "Rechercher dans la conversation…")).setText("riz");
        // Idling lets the filter the text change triggers apply before checking what is shown.
        idle();
        assertTrue(shown("Le riz est prêt"));
        assertFalse(shown("Rendez-vous au port"));
        ((EditText) find(root(activity), "Rechercher dans la conversation…")).setText("banane");
        idle();
        assertTrue(shown("Aucun résultat pour « banane »"));
        // The × control empties the search, and both messages show again.
        click(activity, "×");
        assertTrue(shown("Le riz est prêt") && shown("Rendez-vous au port"));
    }

    @Test
    public void dayHeaderFoldsAndUnfolds() throws Exception {
        openChatWithKoffi();
        send("Premier message");
        // A day header's text starts with ▾ while open; clicking it folds the day, hides its
        // messages and switches the header to ▸.
        startingWith(root(activity), "▾").performClick();
        idle();
        assertFalse(shown("Premier message"));
        startingWith(root(activity), "▸").performClick();
        idle();
        assertTrue(shown("Premier message"));
    }

    @Test
    public void typingIsSentAndThePeersTypingShows() throws Exception {
        openChatWithKoffi();
        ((EditText) find(root(activity), "Message")).setText("Bon");
        // Typing alone, without sending, must make the server's typing answer for this pair
        // contain true.
        assertTrue(waitFor(() -> {
            try {
                return get(url + "/v1/typing?userId=" + peer + "&peerId=" + me).contains("true");
            } catch (Exception e) {
                return false;
            }
        }));
        // The peer's typing flag must show an "écrit…" line in the chat and hide it again once
        // cleared.
        asPeer("PUT", "/v1/typing", new JSONObject().put("fromId", peer).put("toId", me).put("typing", true));
        assertTrue(waitFor(() -> texts(root(activity)).stream().anyMatch(t -> t.endsWith("écrit…"))));
        asPeer("PUT", "/v1/typing", new JSONObject().put("fromId", peer).put("toId", me).put("typing", false));
        assertTrue(waitFor(() -> texts(root(activity)).stream().noneMatch(t -> t.endsWith("écrit…"))));
    }

    @Test
    public void blockAfterThreeConfirmationsThenUnblock() throws Exception {
        openChatWithKoffi();
        // Muting asks for confirmation three times; only after the third is the peer's id stored
        // in blockedUserIds.
        click(activity, "···");
        chooseItem("Mettre en silence");
        confirmDialog();
        confirmDialog();
        confirmDialog();
        assertTrue(activity.nearStore.prefs.getString("blockedUserIds", "").contains(peer));
        assertEquals("Vous ne recevez plus les messages de Koffi", ShadowToast.getTextOfLatestToast());
        click(activity, "···");
        // Choosing "Recevoir à nouveau" from the same menu unblocks the peer.
        chooseItem("Recevoir à nouveau");
        assertFalse(activity.nearStore.isBlocked(peer));
        assertEquals("Réception rétablie", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedAttachmentIsUploadedToTheCloudAndShown() throws Exception {
        openChatWithKoffi();
        click(activity, "+");
        pickPhoto(activity, "marche.jpg");
        // The picked photo is uploaded as media and then posted as a message naming it; the media
        // id must fetch a non-empty body.
        assertTrue(waitFor(() -> serverHas(peer, "marche.jpg")));
        String mediaId = serverMessages(peer).getJSONObject(0).getString("mediaId");
        assertFalse(get(url + "/v1/media/" + mediaId).isEmpty());
        assertTrue(waitFor(() -> "Fichier envoyé".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> shown("📄 marche.jpg")));

        // A real 32×32 JPEG, so the app can decode it into a drawable, which image requires.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
        String media = peerMedia("plage.jpg", jpeg.toByteArray());
        asPeer("POST", "/v1/messages", fromPeer("").put("kind", "image").put("mediaId", media)
                .put("fileName", "plage.jpg").put("mime", "image/jpeg"));
        // Incoming media arrives through the app's slower polls, hence waitLong.
        assertTrue(waitLong(() -> image(root(activity)) != null));
        // Clearing first makes the next started activity the one the picture's click opens.
        org.robolectric.Shadows.shadowOf(activity).clearNextStartedActivities();
        image(root(activity)).performClick();
        Intent opened = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The viewer gets a FileProvider content URI of the app's authority together with the
        // file's MIME type.
        assertEquals("com.nordevex.baobab.near.fileprovider", opened.getData().getAuthority());
        assertEquals("image/jpeg", opened.getType());

        // The bytes only begin like a PDF; the type comes from the mime field of the message.
        String doc = peerMedia("devis.pdf", "%PDF-1.4 devis".getBytes(StandardCharsets.UTF_8));
        asPeer("POST", "/v1/messages", fromPeer("").put("kind", "file").put("mediaId", doc)
                .put("fileName", "devis.pdf").put("mime", "application/pdf"));
        assertTrue(waitLong(() -> shown("📄 devis.pdf")));
        click(activity, "📄 devis.pdf");
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] file = new Intent[1];
        assertTrue(waitFor(() -> (file[0] = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals("application/pdf", file[0].getType());
        assertEquals("com.nordevex.baobab.near.fileprovider", file[0].getData().getAuthority());
    }

    @Test
    public void cloudMessagesShowInTheOpenChatCountOnTheHubAndOursGetReadMarks() throws Exception {
        // With focus in the composer, the chat still counts as the active view, so incoming
        // messages show at once.
        String mine = firstSentId("Tu es là ?");
        // The user is in the composer: what arrives shows all the same.
        find(root(activity), "Message").requestFocus();
        assertTrue(app.chat.ChatCompanion.isViewActive());
        asPeer("POST", "/v1/messages", fromPeer("Oui, j'arrive"));
        // The peer's receipt for our message must make a ✓✓ mark show in the chat.
        asPeer("POST", "/v1/receipts", new JSONObject().put("userId", peer).put("messageIds", new JSONArray().put(mine)));
        assertTrue(waitLong(() -> shown("Oui, j'arrive")));
        assertTrue(waitLong(() -> texts(root(activity)).stream().anyMatch(t -> t.startsWith("\u2713\u2713"))));

        // Back on the hub, a new message counts as one unread for the peer and the hub shows "1".
        click(activity, "\u2190");
        asPeer("POST", "/v1/messages", fromPeer("Encore un"));
        assertTrue(waitLong(() -> activity.nearStore.unreadCount(peer) == 1 && shown("1")));
    }

    @Test
    public void forwardSendsACopyToAnotherContact() throws Exception {
        openChatWithKoffi();
        click(activity, "\u2190");
        String awa = UUID.randomUUID().toString();
        // Adding Awa opens her chat, so the message is sent to Awa and then forwarded from there
        // to Koffi.
        addContact(awa, "Awa");
        send("Le bus part à 8 h");
        longPress("Le bus part à 8 h");
        chooseItem("Transférer");
        chooseItem("Koffi");
        // The forwarded copy must reach the server under Koffi's id.
        assertTrue(waitFor(() -> serverHas(peer, "Le bus part à 8 h")));
        assertTrue(waitFor(() -> toasted("Message transféré")));
    }

    @Test
    public void profileFromThePeerRowShowsTheCloudProfileAndLeadsToTheChat() throws Exception {
        activity = MeshTest.radarOn();
        useNearApi();
        String awa = UUID.randomUUID().toString();
        // Publishes Awa's cloud profile with her own token before she appears nearby.
        put(url + "/v1/profiles/" + awa, "awa-token", new JSONObject().put("userId", awa).put("displayName", "Awa Mbida")
                .put("bio", "Couturière à Lomé").toString());
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        remote.advertise(MeshTest.SERVICE);
        assertTrue(waitFor(() -> !remote.connected().isEmpty() && shown("Awa")));
        // Tapping her row before any hello only starts a profile exchange and says so in a toast.
        tap("Awa");
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Profil en cours d’échange…"));

        // The hello brings her id and full name; her profile then shows the bio from the server.
        MeshTest.send(remote, remote.connected().iterator().next(), new JSONObject().put("t", "hello").put("userId", awa)
                .put("name", "Awa Mbida").put("bio", "").put("pubKey", "").put("mesh", 1));
        assertTrue(waitFor(() -> shown("Awa Mbida")));
        tap("Awa Mbida");
        assertTrue(waitFor(() -> shown("Couturière à Lomé")));
        // Discuter opens the chat with her.
        click(activity, "Discuter");
        assertEquals(awa, ChatActivity.currentPeerId);
        assertTrue(find(root(activity), "Message") != null);

        // Tapping the name in the chat header opens the profile again, with the composer gone.
        tap("Awa Mbida");
        assertEquals(awa, ChatActivity.pendingProfileId);
        assertTrue(texts(root(activity)).toString(), waitFor(() -> shown("Couturière à Lomé") && find(root(activity), "Message") == null));
        // The first back press leaves the profile and clears pendingProfileId; the second returns
        // to the hub.
        click(activity, "\u2190");
        assertNull(ChatActivity.pendingProfileId);
        assertTrue(find(root(activity), "Message") != null);
        click(activity, "\u2190");
        assertTrue(shown("Baobab Near"));
    }

    @Test
    public void muteAndRemoveFromTheContactLongPress() throws Exception {
        openChatWithKoffi();
        click(activity, "\u2190");
        longPress("Koffi");
        // The same three-step mute is reached from the contact's long press on the hub.
        chooseItem("Mettre en silence");
        confirmDialog();
        confirmDialog();
        confirmDialog();
        assertTrue(activity.nearStore.isBlocked(peer));
        asPeer("POST", "/v1/messages", fromPeer("Tu m'entends ?"));
        // A manual sync fetches from the server, but a message from a blocked peer is never
        // stored.
        click(activity, "Synchroniser maintenant");
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Connecté")));
        assertTrue(activity.nearStore.loadMessages(peer).stream().noneMatch(m -> m.text.equals("Tu m'entends ?")));

        longPress("Koffi");
        chooseItem("Recevoir à nouveau");
        assertFalse(activity.nearStore.isBlocked(peer));
        assertEquals("Vous recevez à nouveau les messages de Koffi", ShadowToast.getTextOfLatestToast());
        longPress("Koffi");
        // Retirer deletes the friend and its hub row.
        chooseItem("Retirer");
        assertFalse(activity.nearStore.isFriend(peer));
        assertFalse(shown("Koffi"));
    }

    @Test
    public void groupFromCheckedContactsSendsReceivesAndOpensFromTheHub() throws Exception {
        openChatWithKoffi();
        click(activity, "\u2190");
        String awa = UUID.randomUUID().toString();
        addContact(awa, "Awa");
        click(activity, "\u2190");
        // The group has three members, the two checked contacts and the user, so the hub shows
        // "Famille (3)".
        click(activity, "Créer un groupe…");
        typeInDialog("Nom du groupe", "Famille");
        checkItem("Koffi");
        checkItem("Awa");
        confirmDialog();
        // Group chats use a peer id of "group:" followed by the group id.
        assertTrue(waitFor(() -> String.valueOf(ChatActivity.currentPeerId).startsWith("group:")));
        String groupId = ChatActivity.currentPeerId.substring("group:".length());
        send("Bonjour la famille");
        assertTrue(waitFor(() -> serverHas(peer, "Bonjour la famille")));
        // A group message carries groupId and an empty toId; the sender's name is shown beside it.
        asPeer("POST", "/v1/messages", fromPeer("Salut tout le monde").put("groupId", groupId).put("toId", ""));
        assertTrue(waitLong(() -> shown("Salut tout le monde")));
        assertTrue(shown("Koffi"));

        click(activity, "\u2190");
        assertTrue(waitFor(() -> shown("Famille (3)")));
        // Reopening from the hub shows both the sent and the received group messages.
        click(activity, "Famille (3)");
        assertEquals("group:" + groupId, ChatActivity.currentPeerId);
        assertTrue(shown("Bonjour la famille") && shown("Salut tout le monde"));
    }

    @Test
    public void storyIsPublishedFromTheGalleryAndFriendsStoriesShowOnTheHub() throws Exception {
        openChatWithKoffi();
        String media = peerMedia("marche.jpg", new byte[]{1, 2, 3});
        asPeer("POST", "/v1/stories", new JSONObject().put("userId", peer).put("mediaId", media)
                .put("text", "Au marché").put("displayName", "Koffi"));
        click(activity, "\u2190");
        // Publishing from the gallery fails with a toast until a photo has been picked.
        click(activity, "Publier story (dernière galerie)");
        assertEquals("Ajoutez d’abord une photo", ShadowToast.getTextOfLatestToast());
        click(activity, "Publier une story (photo)");
        pickPhoto(activity, "plage.jpg");
        click(activity, "Publier story (dernière galerie)");
        assertTrue(waitFor(() -> toasted("Story publiée (24 h)")));
        // The story is stored under the user's id, and the peer's story shows on the hub with name
        // and text.
        assertTrue(get(url + "/v1/stories?ids=" + me).contains(me));
        assertTrue(waitFor(() -> shown("Koffi · Au marché")));
    }

    @Test
    public void voiceNoteStopsItselfAt60sShortTakeIsDroppedAndReceivedOnePlays() throws Exception {
        openChatWithKoffi();
        // Recording needs this permission; the microphone button then shows the stop control ■.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(activity, "\ud83c\udfa4");
        assertTrue(shown("\u25a0"));
        // Robolectric's recorder writes nothing: the test stands in for the microphone's output.
        java.nio.file.Files.write(ChatActivity.recordingFile.toPath(), new byte[4096]);
        // The timer's text changes after a second of real time, so the old value disappears.
        String timer = ChatActivity.recordingTimerView.getText().toString();
        assertTrue(shown(timer));
        Thread.sleep(1100);
        idle();
        assertFalse(shown(timer));
        // Sixty seconds of app time make the recorder stop and send itself, and the app drops its
        // reference.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertNull(ChatActivity.recorder);
        assertTrue(waitFor(() -> serverHas(peer, "\"kind\":\"audio\"")));
        assertTrue(waitFor(() -> toasted("Fichier envoyé")));

        // Stopping right after starting counts as too short, and nothing is sent.
        click(activity, "\ud83c\udfa4");
        click(activity, "\u25a0");
        assertEquals("Vocal trop court — maintenez un peu plus longtemps", ShadowToast.getTextOfLatestToast());

        // Every media source reports a 3000 ms length, which the row shows as 0:03.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        String media = peerMedia("vocal.m4a", new byte[600]);
        asPeer("POST", "/v1/messages", fromPeer("\ud83c\udfa4 Vocal · 0:03").put("kind", "audio").put("mediaId", media)
                .put("fileName", "vocal.m4a").put("mime", "audio/mp4"));
        assertTrue(waitLong(() -> shown("\ud83c\udfa4 0:03")));
        // Playing switches the label to a stop text; four seconds later playback has ended, the
        // label is back and player is null.
        click(activity, "\ud83c\udfa4 0:03");
        assertTrue(waitFor(() -> shown("\u23f9 Arrêter · 0:03")));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(shown("\ud83c\udfa4 0:03"));
        assertNull(ChatActivity.player);
    }
}
