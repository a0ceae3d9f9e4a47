package com.nordevex.baobab;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.appcompat.app.AlertDialog;
import app.chat.CallPhase;
import app.chat.ChatActivity;
import app.chat.NearCallController;
import app.chat.NearCallManager;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import server.NearApiServer;

import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.get;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.start;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice calls (issue 9), reached from the started NearActivity; the peer is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private HttpServer server;
    private String url;
    private final String peer = UUID.randomUUID().toString();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        NearCallManager.endCall(false);
        NearCallController.stopCall("fin");
        NearCallManager.phase = CallPhase.IDLE;
        NearCallController.callState = CallPhase.IDLE;
        NearCallController.callListener = null;
        NearCallManager.processedIds.clear();
        ChatActivity.currentPeerId = null;
        ChatActivity.currentPeerName = null;
        com.google.android.gms.nearby.connection.Air.reset();
    }

    /** NearActivity opened on the conversation with the peer, on line, with the Near API stand-in and the microphone. */
    private NearActivity openOnline() throws Exception {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        server = NearApiServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        NearActivity first = start(new Intent());
        first.nearStore.prefs.edit().putString("nearApiUrl", url).apply();
        return start(new Intent().putExtra("baobab_near_open_peer_id", peer)
                .putExtra("baobab_near_open_peer_name", "Koffi"));
    }

    /** The texts of the call signals the app sent to the peer through the Near API. */
    private List<String> signalsToPeer(String op) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray all = new JSONObject(get(url + "/v1/messages?userId=" + peer)).getJSONArray("messages");
            for (int i = 0; i < all.length(); i++) {
                String text = all.getJSONObject(i).optString("text");
                if (text.startsWith("NEARCALL:" + op + ":") && !peer.equals(all.getJSONObject(i).optString("fromId"))) {
                    out.add(text);
                }
            }
        } catch (Exception e) {
            // not yet
        }
        return out;
    }

    private String waitSignal(String op) throws Exception {
        assertTrue("no " + op + " sent", waitFor(() -> !signalsToPeer(op).isEmpty()));
        List<String> found = signalsToPeer(op);
        return found.get(found.size() - 1);
    }

    /** The peer posts a chat message to me through the Near API, as its own app would. */
    private void peerSays(String me, String text) throws Exception {
        JSONObject body = new JSONObject().put("id", UUID.randomUUID().toString()).put("fromId", peer)
                .put("fromName", "Koffi").put("toId", me).put("text", text).put("kind", "text")
                .put("createdAt", System.currentTimeMillis());
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/v1/messages").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Near-Device-Token", "peer-device");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    private static String cidOf(String signal) {
        return signal.split(":", 4)[2];
    }

    private static String b64(String s) {
        return "b64." + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean shows(NearActivity activity, String text) {
        for (String t : texts(root(activity))) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void internetCallOutgoingAnsweredHungUpMissedAndUnconnected() throws Exception {
        NearActivity activity = openOnline();
        String me = activity.nearStore.loadProfile().userId;

        click(activity, "\ud83d\udcde");
        assertEquals("Appel Internet…", ShadowToast.getTextOfLatestToast());
        String invite = waitSignal("invite");
        String cid = cidOf(invite);
        assertTrue(invite, invite.split(":", 4)[3].startsWith("b64."));
        peerSays(me, "NEARCALL:answered:" + cid + ":");
        peerSays(me, "NEARCALL:accept:" + cid + ":" + b64("v=0\r\ns=koffi\r\n"));
        assertTrue(waitFor(() -> NearCallManager.phase == CallPhase.ACTIVE && shows(activity, "En communication")));
        assertTrue(cidOf(waitSignal("ice")).equals(cid));
        assertTrue(texts(root(activity)).toString(), shows(activity, "Raccrocher"));
        click(activity, "Raccrocher");
        assertEquals(cid, cidOf(waitSignal("end")));
        assertEquals(CallPhase.IDLE, NearCallManager.phase);

        // No answer within 15 s: the call ends as missed, with the voice-message hint.
        click(activity, "\ud83d\udcde");
        assertTrue(waitFor(() -> !signalsToPeer("missed").isEmpty()));
        assertEquals("Pas de réponse — laissez un message vocal", ShadowToast.getTextOfLatestToast());
        assertEquals(CallPhase.IDLE, NearCallManager.phase);

        // Answered but the sound never connects (no accept): it ends after the 20 s timeout.
        assertTrue(waitFor(() -> find(root(activity), "\ud83d\udcde") != null));
        click(activity, "\ud83d\udcde");
        String third = cidOf(waitSignal("invite"));
        peerSays(me, "NEARCALL:answered:" + third + ":");
        assertTrue(waitFor(() -> NearCallManager.callActive));
        assertTrue(waitFor(() -> NearCallManager.phase == CallPhase.IDLE));
        assertTrue(waitFor(() -> find(root(activity), "\ud83d\udcde") != null && !shows(activity, "En communication")));
    }

    @Test
    public void internetCallIncomingAnsweredAndRefused() throws Exception {
        NearActivity activity = openOnline();
        String me = activity.nearStore.loadProfile().userId;

        String cid = UUID.randomUUID().toString();
        peerSays(me, "NEARCALL:invite:" + cid + ":" + b64("v=0\r\ns=koffi\r\n"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), "Appel Near"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(cid, cidOf(waitSignal("answered")));
        String accept = waitSignal("accept");
        assertEquals(cid, cidOf(accept));
        assertTrue(accept.split(":", 4)[3].startsWith("b64."));
        assertTrue(waitFor(() -> shows(activity, "En communication")));
        assertTrue(texts(root(activity)).stream().noneMatch(t -> t.startsWith("NEARCALL:")));
        peerSays(me, "NEARCALL:end:" + cid + ":");
        assertTrue(waitFor(() -> NearCallManager.phase == CallPhase.IDLE));

        String second = UUID.randomUUID().toString();
        peerSays(me, "NEARCALL:invite:" + second + ":" + b64("v=0\r\ns=koffi\r\n"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(second, cidOf(waitSignal("reject")));
        assertEquals(CallPhase.IDLE, NearCallManager.phase);
    }
}
