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

/** Conversation jobs of the Near chat (issue 8), reached from the started NearActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {
    private HttpServer server;
    private NearActivity activity;
    private String url;
    private String me;
    private final String peer = UUID.randomUUID().toString();
    private final String peerToken = "peer-token";

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        ChatActivity.currentPeerId = null;
        ChatActivity.currentPeerName = null;
        ChatActivity.replyTo = null;
        ChatActivity.pendingProfileId = null;
        ChatActivity.searchQuery = "";
        Air.reset();
    }

    /** Starts the app against the Near API stand-in and opens a conversation with the contact Koffi. */
    private void openChatWithKoffi() throws Exception {
        activity = start(new Intent());
        server = NearApiServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        activity.nearStore.prefs.edit().putString("nearApiUrl", url).apply();
        me = activity.nearStore.loadProfile().userId;
        addContact(peer, "Koffi");
    }

    private void addContact(String id, String name) {
        click(activity, "Ajouter un contact par ID…");
        typeInDialog("UUID ami", id);
        typeInDialog("Nom (optionnel)", name);
        confirmDialog();
    }

    private void send(String text) {
        ((EditText) find(root(activity), "Message")).setText(text);
        click(activity, "Envoyer");
    }

    private JSONArray serverMessages(String user) throws Exception {
        String body = get(url + "/v1/messages?userId=" + user);
        return body.isEmpty() ? new JSONArray() : new JSONObject(body).getJSONArray("messages");
    }

    private boolean serverHas(String user, String fragment) {
        try {
            return serverMessages(user).toString().contains(fragment);
        } catch (Exception e) {
            return false;
        }
    }

    /** A write as the peer, the second user of the stand-in. */
    private int asPeer(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Near-Device-Token", peerToken);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    private boolean shown(String text) {
        return texts(root(activity)).contains(text);
    }

    private View startingWith(View view, String prefix) {
        for (String t : texts(view)) {
            if (t.startsWith(prefix)) return find(view, t);
        }
        return null;
    }

    private void longPress(String text) {
        View view = find(root(activity), text);
        while (org.robolectric.Shadows.shadowOf(view).getOnLongClickListener() == null) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }

    private static void chooseItem(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    @Test
    public void sendTextGoesToTheCloudAndEmptyInputSendsNothing() throws Exception {
        openChatWithKoffi();
        click(activity, "Envoyer");
        assertEquals(0, serverMessages(peer).length());
        assertTrue(shown("Aucun message — texte, photo ou vocal. Proximité d’abord, sinon file Internet."));

        send("Bonjour Koffi");
        assertTrue(waitFor(() -> serverHas(peer, "Bonjour Koffi")));
        assertTrue(shown("Bonjour Koffi"));
        assertEquals("", ((EditText) find(root(activity), "Message")).getText().toString());
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Connecté")));
    }

    @Test
    public void longPressCopiesTheMessageText() throws Exception {
        openChatWithKoffi();
        send("À copier");
        longPress("À copier");
        chooseItem("Copier");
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
        assertTrue(activity.nearStore.loadMessages(peer).get(0).reactionsJson.contains("\u2764\ufe0f"));
        assertTrue(texts(root(activity)).stream().anyMatch(t -> t.contains("\u2764\ufe0f")));
        assertTrue(waitFor(() -> serverHas(peer, "\"emoji\":\"\u2764\ufe0f\"")));
    }

    @Test
    public void replyCarriesReplyTo() throws Exception {
        openChatWithKoffi();
        send("On se voit demain ?");
        assertTrue(waitFor(() -> serverHas(peer, "On se voit demain ?")));
        String firstId = serverMessages(peer).getJSONObject(0).getString("id");
        longPress("On se voit demain ?");
        chooseItem("Répondre");
        assertTrue(texts(root(activity)).stream().anyMatch(t -> t.contains("On se voit demain ?") && !t.equals("On se voit demain ?")));
        send("Oui, à 10 h");
        assertTrue(waitFor(() -> serverHas(peer, "Oui, à 10 h")));
        JSONArray all = serverMessages(peer);
        JSONObject reply = all.getJSONObject(all.length() - 1);
        assertEquals(firstId, reply.getString("replyToId"));
        assertNull(ChatActivity.replyTo);
    }

    @Test
    public void searchFiltersAndClears() throws Exception {
        openChatWithKoffi();
        send("Le riz est prêt");
        send("Rendez-vous au port");
        ((EditText) find(root(activity), "Rechercher dans la conversation…")).setText("riz");
        idle();
        assertTrue(shown("Le riz est prêt"));
        assertFalse(shown("Rendez-vous au port"));
        ((EditText) find(root(activity), "Rechercher dans la conversation…")).setText("banane");
        idle();
        assertTrue(shown("Aucun résultat pour « banane »"));
        click(activity, "×");
        assertTrue(shown("Le riz est prêt") && shown("Rendez-vous au port"));
    }

    @Test
    public void dayHeaderFoldsAndUnfolds() throws Exception {
        openChatWithKoffi();
        send("Premier message");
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
        assertTrue(waitFor(() -> {
            try {
                return get(url + "/v1/typing?userId=" + peer + "&peerId=" + me).contains("true");
            } catch (Exception e) {
                return false;
            }
        }));
        asPeer("PUT", "/v1/typing", new JSONObject().put("fromId", peer).put("toId", me).put("typing", true));
        assertTrue(waitFor(() -> texts(root(activity)).stream().anyMatch(t -> t.endsWith("écrit…"))));
    }

    @Test
    public void blockAfterThreeConfirmationsThenUnblock() throws Exception {
        openChatWithKoffi();
        click(activity, "···");
        chooseItem("Mettre en silence");
        confirmDialog();
        confirmDialog();
        confirmDialog();
        assertTrue(activity.nearStore.prefs.getString("blockedUserIds", "").contains(peer));
        assertEquals("Vous ne recevez plus les messages de Koffi", ShadowToast.getTextOfLatestToast());
        click(activity, "···");
        chooseItem("Recevoir à nouveau");
        assertFalse(activity.nearStore.isBlocked(peer));
        assertEquals("Réception rétablie", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedAttachmentIsUploadedToTheCloudAndShown() throws Exception {
        openChatWithKoffi();
        click(activity, "+");
        pickPhoto(activity, "marche.jpg");
        assertTrue(waitFor(() -> serverHas(peer, "marche.jpg")));
        String mediaId = serverMessages(peer).getJSONObject(0).getString("mediaId");
        assertFalse(get(url + "/v1/media/" + mediaId).isEmpty());
        assertTrue(waitFor(() -> "Fichier envoyé".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> shown("📄 marche.jpg")));
    }
}
