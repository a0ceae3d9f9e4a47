/*
 * Tests Near voice calls in three parts: the ADPCM sample codec, calls over the mesh through Air
 * remotes, and calls over the Internet. Internet calls are signalled as chat texts
 * "NEARCALL:op:cid:payload" through a local NearApiServer, with payloads prefixed "b64.". Tests
 * read the app's signals by polling the server for the peer's messages and answer with say. Mesh
 * tests read the JSON packets an Air.Remote received and reply with MeshTest.send. Call state
 * lives in static fields of NearCallManager and NearCallController, so tearDown stops calls and
 * resets those fields, and time limits are checked by advancing the main looper.
 */
package com.nordevex.baobab;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import androidx.appcompat.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import app.chat.AdpcmCodec;
import app.chat.AdpcmState;
import app.chat.CallPhase;
import app.chat.ChatActivity;
import app.chat.NearCallController;
import app.chat.NearCallManager;
import com.google.android.gms.nearby.connection.Air;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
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

/** Voice calls, reached from the started NearActivity; the peer is played by the test. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Started only by openOnline; mesh tests leave it null, which is why tearDown checks it.
     */
    private HttpServer server;
    private String url;
    /**
     * A fresh random peer id for each test, so the server's messages for this peer belong to this
     * run only.
     */
    private final String peer = UUID.randomUUID().toString();
    /**
     * For each op, how many of the app's signals waitSignal has already handed out.
     */
    private final java.util.Map<String, Integer> taken = new java.util.HashMap<>();

    @After
    public void tearDown() {
        // Static call state outlives the activity, so both kinds of call are ended and every
        // phase, listener, processed-id set and current peer is put back before the next test.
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
        Air.reset();
        ShadowAudioRecord.clearSource();
    }

    static void onlineWithMicrophone() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Grants the microphone and gives the active network the INTERNET capability, so the app
        // sees the device as online and able to record.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** NearActivity opened on the conversation with the peer (added on the hub right after the start, or from a link), on line, with the Near API stand-in and the microphone. */
    private NearActivity openOnline(boolean fromHub) throws Exception {
        onlineWithMicrophone();
        // Port 0 lets the system choose a free port, and url is built from the port actually
        // bound.
        server = NearApiServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        NearActivity first = start(new Intent());
        // The app is pointed at the local server through its "nearApiUrl" preference before the
        // contact is added or the conversation opened.
        first.nearStore.prefs.edit().putString("nearApiUrl", url).apply();
        if (fromHub) {
            click(first, "Ajouter un contact par ID…");
            NearHubTest.typeInDialog("UUID ami", peer);
            NearHubTest.typeInDialog("Nom (optionnel)", "Koffi");
            NearHubTest.confirmDialog();
            return first;
        }
        // The link path starts a second activity whose extras name the peer, instead of adding the
        // contact on the hub.
        return start(new Intent().putExtra("baobab_near_open_peer_id", peer)
                .putExtra("baobab_near_open_peer_name", "Koffi"));
    }

    /** The texts of the call signals the app sent to the peer through the Near API. */
    private List<String> signalsToPeer(String op) {
        List<String> out = new ArrayList<>();
        try {
            // Fetches every message stored for the peer and keeps only texts of this op that the
            // peer did not send itself, which leaves out the peer's own posts made through say.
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

    /** The next call signal of this op the app sent to the peer (each is taken once, in order). */
    private String waitSignal(String op) throws Exception {
        // Example: the first invite of a test waits until at least one invite exists and returns
        // index 0; the next call's invite waits for a second one and returns index 1, even though
        // the first is still on the server.
        int n = taken.getOrDefault(op, 0);
        assertTrue("no " + op + " #" + n + " sent", waitFor(() -> signalsToPeer(op).size() > n));
        taken.put(op, n + 1);
        return signalsToPeer(op).get(n);
    }

    /** The peer posts a chat message to me through the Near API, as its own app would. */
    private void peerSays(String me, String text) throws Exception {
        // me is the app's own user id, read from its stored profile.
        say(url, peer, me, text);
    }

    static void say(String url, String peer, String me, String text) throws Exception {
        // Each message gets a new random id and the current time. The peer's device-token header
        // is sent along, and the server must reply 200.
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
        // With a limit of 4, colons inside the payload stay together; "NEARCALL:answered:abc:"
        // gives "abc", and its empty payload is kept as a fourth part.
        return signal.split(":", 4)[2];
    }

    static String b64(String s) {
        return "b64." + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean shows(NearActivity activity, String text) {
        // Matches a substring of any text on screen, so labels with extra content around them
        // still count.
        for (String t : texts(root(activity))) {
            if (t.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void later(int seconds) {
        // Moves the main looper's clock forward and runs the tasks that come due, which is how the
        // 15 s, 20 s and 25 s limits are tested without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String ice() throws Exception {
        // A one-candidate ICE JSON, wrapped in the "b64." form used for signal payloads.
        return b64(new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0)
                .put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host").toString());
    }

    /** A 440 Hz tone, as the microphone gives it, from sample n on. */
    private static short tone(int n) {
        // Amplitude 8000 at 8000 samples per second, so one period of 440 Hz lasts about 18.2
        // samples; n is 0 at the first sample.
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
    }

    /** The microphone: a tone in real time, 40 ms per read of 320 samples. */
    private static void microphone() {
        // A one-element array lets the anonymous source advance the sample counter across reads.
        int[] next = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // size / 8 milliseconds is real time at 8 samples per millisecond: 320 samples
                    // sleep 40 ms. An interrupted read returns 0 samples.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = tone(next[0]++);
                }
                return size;
            }
        });
    }

    /** Mesh packets of the given type and op the remote received. */
    private static List<JSONObject> calls(Air.Remote remote, String op) {
        List<JSONObject> out = new ArrayList<>();
        for (Air.Remote.Received r : remote.received()) {
            try {
                JSONObject o = new JSONObject(new String(r.bytes, StandardCharsets.UTF_8));
                // Packets that are not JSON throw and are skipped, so only "call" packets with
                // this op are kept.
                if ("call".equals(o.optString("t")) && op.equals(o.optString("op"))) out.add(o);
            } catch (Exception ignored) {
                // a file or not JSON
            }
        }
        return out;
    }

    private static JSONObject meshCall(String op, String cid, String from, String to) throws Exception {
        return new JSONObject().put("t", "call").put("op", op).put("cid", cid).put("from", from).put("to", to);
    }

    private static Dialog promptShowing(Dialog before) throws Exception {
        // Waits for a showing dialog that is not before, so a second incoming-call prompt is not
        // confused with the first.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        NearHubTest.idle();
    }

    @Test
    public void adpcmDecoderFollowsTheEncoder() {
        // Encoder and decoder keep separate states; the decoder must rebuild the encoder's
        // predictor exactly, sample by sample.
        AdpcmState tx = new AdpcmState();
        AdpcmState rx = new AdpcmState();
        int worst = 0;
        for (int n = 0; n < 8000; n++) {
            int code = AdpcmCodec.encodeSample(tone(n), tx);
            assertTrue(code >= 0 && code < 16);
            int decoded = AdpcmCodec.decodeSample(code, rx);
            assertEquals(tx.predictor, decoded);
            // The first 80 samples are left out of the error measure while the step size grows to
            // fit the tone; after that, one second of tone must stay within 800.
            if (n >= 80) worst = Math.max(worst, Math.abs(decoded - tone(n)));
        }
        assertEquals(tx.index, rx.index);
        assertTrue("error " + worst, worst < 800);
        // Full-scale input: both ends clamp alike and stay in 16 bits.
        for (int n = 0; n < 400; n++) {
            // Alternating full-scale samples push both states to their limits; the predictor must
            // stay within 16 bits and the index within 0 to 88.
            int code = AdpcmCodec.encodeSample((short) (n % 2 == 0 ? 32767 : -32768), tx);
            assertEquals(tx.predictor, AdpcmCodec.decodeSample(code, rx));
            assertTrue(rx.predictor >= -32768 && rx.predictor <= 32767 && rx.index >= 0 && rx.index <= 88);
        }
    }

    @Test
    public void meshCallOutgoingStreamsAudioBothWaysAndHangsUpOnBothSides() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone();
        NearActivity activity = MeshTest.radarOn();
        // Awa joins the mesh as a remote, and linkAwa connects it to the activity and returns the
        // endpoint used to send as Awa.
        Air.Remote awa = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String endpoint = MeshTest.linkAwa(activity, awa, awaId, null);
        String me = activity.nearStore.loadProfile().userId;
        // "Discuter" opens the chat with Awa, where the call button used next is shown.
        click(activity, "Discuter");

        click(activity, "\ud83d\udcde");
        assertTrue(ShadowToast.showedToast("Appel mesh…"));
        // The invite packet carries the call id that every later packet of this call must repeat.
        assertTrue(waitFor(() -> !calls(awa, "invite").isEmpty()));
        String cid = calls(awa, "invite").get(0).getString("cid");
        assertTrue(texts(root(activity)).toString(), shows(activity, "Appel mesh…"));

        MeshTest.send(awa, endpoint, meshCall("accept", cid, awaId, me));
        // After Awa's accept, microphone frames start flowing to Awa and the screen shows the call
        // as live.
        assertTrue(waitFor(() -> MeshTest.packet(awa, "callAudio") != null));
        assertTrue(shows(activity, "En appel mesh"));
        // The first microphone frame: 320 samples, two 4-bit codes a byte, low nibble first.
        JSONObject first = null;
        for (Air.Remote.Received r : awa.received()) {
            JSONObject o = new JSONObject(new String(r.bytes, StandardCharsets.UTF_8));
            if ("callAudio".equals(o.optString("t")) && o.getInt("s") == 0) first = o;
        }
        assertEquals(cid, first.getString("cid"));
        assertEquals("adpcm8", first.getString("c"));
        byte[] sent = android.util.Base64.decode(first.getString("d"), android.util.Base64.NO_WRAP);
        // 320 samples at 4 bits each pack into 160 bytes.
        assertEquals(160, sent.length);
        AdpcmState heard = new AdpcmState();
        for (int i = 0; i < sent.length; i++) {
            int lo = AdpcmCodec.decodeSample(sent[i] & 15, heard);
            int hi = AdpcmCodec.decodeSample((sent[i] >> 4) & 15, heard);
            // Byte i holds samples 2i and 2i+1. The first 40 bytes, that is 80 samples, are not
            // compared while the decoder adapts, as in the codec test.
            assertTrue(i < 40 || Math.abs(lo - tone(2 * i)) < 800 && Math.abs(hi - tone(2 * i + 1)) < 800);
        }

        // Awa's frame 0 comes twice (BLE and Nearby): it is decoded and played once.
        AdpcmState awaTx = new AdpcmState();
        AdpcmState expected = new AdpcmState();
        byte[] frame = new byte[160];
        // Awa's frame is encoded from the tone starting at sample 7, and expected decodes it
        // exactly once. Playing the duplicate as well would move rxState a second time and break
        // the equality checks.
        for (int i = 0; i < frame.length; i++) {
            int lo = AdpcmCodec.encodeSample(tone(2 * i + 7), awaTx);
            int hi = AdpcmCodec.encodeSample(tone(2 * i + 8), awaTx);
            AdpcmCodec.decodeSample(lo, expected);
            AdpcmCodec.decodeSample(hi, expected);
            frame[i] = (byte) ((hi << 4) | lo);
        }
        JSONObject audio = new JSONObject().put("t", "callAudio").put("cid", cid).put("s", 0).put("c", "adpcm8")
                .put("d", android.util.Base64.encodeToString(frame, android.util.Base64.NO_WRAP)).put("from", awaId);
        MeshTest.send(awa, endpoint, audio);
        MeshTest.send(awa, endpoint, audio);
        // lastRxFrame reaching 0 shows the frame was taken; idle lets the playback work finish
        // before the states are compared.
        assertTrue(waitFor(() -> NearCallController.lastRxFrame == 0));
        NearHubTest.idle();
        assertEquals(expected.predictor, NearCallController.rxState.predictor);
        assertEquals(expected.index, NearCallController.rxState.index);

        click(activity, "Raccrocher");
        // Hanging up sets the phase to IDLE at once. The end packet reaches Awa with the same call
        // id, and the screen goes back to the call button.
        assertEquals(CallPhase.IDLE, NearCallController.callState);
        assertTrue(waitFor(() -> !calls(awa, "end").isEmpty()));
        assertEquals(cid, calls(awa, "end").get(0).getString("cid"));
        assertTrue(waitFor(() -> !shows(activity, "En appel mesh") && find(root(activity), "\ud83d\udcde") != null));
    }

    @Test
    public void meshCallIncomingPromptRefusedThenAnsweredAfterTheMicrophoneAndBusyToAnother() throws Exception {
        // Notifications allowed, so the only permission asked is the microphone's.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The microphone is denied at first, so answering must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        microphone();
        NearActivity activity = MeshTest.radarOn();
        Air.Remote awa = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String endpoint = MeshTest.linkAwa(activity, awa, awaId, null);

        // The invite's empty "to" still brings up the incoming-call prompt and a call line on
        // screen.
        MeshTest.send(awa, endpoint, meshCall("invite", "c1", awaId, ""));
        Dialog prompt = promptShowing(null);
        assertNotNull(find(prompt.getWindow().getDecorView(), "Appel mesh"));
        assertTrue(texts(root(activity)).toString(), shows(activity, "Appel mesh ·"));
        // Refusing sends a reject packet with the invite's id and leaves no call running.
        press(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(waitFor(() -> !calls(awa, "reject").isEmpty()));
        assertEquals("c1", calls(awa, "reject").get(0).getString("cid"));
        assertEquals(CallPhase.IDLE, NearCallController.callState);

        MeshTest.send(awa, endpoint, meshCall("invite", "c2", awaId, ""));
        Dialog second = promptShowing(prompt);
        press(second, DialogInterface.BUTTON_POSITIVE);
        // Answering without the microphone asks for RECORD_AUDIO and keeps the call INCOMING until
        // the result arrives.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(CallPhase.INCOMING, NearCallController.callState);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting and then delivering the result by hand completes the answer: an accept packet
        // with c2 is sent and the call becomes ACTIVE.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        NearHubTest.idle();
        assertTrue(waitFor(() -> !calls(awa, "accept").isEmpty()));
        assertEquals("c2", calls(awa, "accept").get(0).getString("cid"));
        assertEquals(CallPhase.ACTIVE, NearCallController.callState);

        MeshTest.send(awa, endpoint, meshCall("invite", "c3", awaId, ""));
        // A third invite during the call gets a busy packet, and the call id stays c2.
        assertTrue(waitFor(() -> !calls(awa, "busy").isEmpty()));
        assertEquals("c3", calls(awa, "busy").get(0).getString("cid"));
        assertEquals("c2", NearCallController.callId);
        assertEquals(CallPhase.ACTIVE, NearCallController.callState);

        // Another device's end without a call id leaves Awa's call going.
        Air.Remote koffi = Air.join("Byyyyyyyy|Koffi");
        koffi.advertise(MeshTest.SERVICE);
        assertTrue(waitFor(() -> !koffi.connected().isEmpty()));
        String koffiId = UUID.randomUUID().toString();
        MeshTest.send(koffi, koffi.connected().iterator().next(), meshCall("end", "", koffiId, ""));
        // Waiting until Koffi's id shows among the endpoint aliases proves its packet was handled
        // before the call state is checked.
        assertTrue(waitFor(() -> activity.nearStore.loadEndpointAliases().containsValue(koffiId)));
        assertEquals(CallPhase.ACTIVE, NearCallController.callState);
    }

    @Test
    public void internetCallOutgoingConnectsByIceHangsUpAndEndsUnansweredOrUnconnected() throws Exception {
        NearActivity activity = openOnline(true);
        String me = activity.nearStore.loadProfile().userId;

        // Right after the start (the hub's pull is 30 s away), the callee answers at once: the call connects.
        click(activity, "\ud83d\udcde");
        assertEquals("Appel Internet…", ShadowToast.getTextOfLatestToast());
        // The invite's payload is the offer in "b64." form.
        String invite = waitSignal("invite");
        String cid = cidOf(invite);
        assertTrue(invite, invite.split(":", 4)[3].startsWith("b64."));
        // The callee's candidate may come before its answer: it waits for the answer.
        peerSays(me, "NEARCALL:ice:" + cid + ":" + ice());
        peerSays(me, "NEARCALL:answered:" + cid + ":");
        peerSays(me, "NEARCALL:accept:" + cid + ":" + b64("v=0\r\ns=koffi\r\n"));
        // The call counts as live only when the phase is ACTIVE and the screen shows it.
        assertTrue(waitFor(() -> NearCallManager.phase == CallPhase.ACTIVE && shows(activity, "En communication")));
        // The app also sends its own ICE candidate for this call.
        assertEquals(cid, cidOf(waitSignal("ice")));
        // 25 s is past both the 15 s and 20 s limits tested below, yet this call stays ACTIVE.
        later(25);
        assertEquals(CallPhase.ACTIVE, NearCallManager.phase);
        click(activity, "Raccrocher");
        assertEquals(cid, cidOf(waitSignal("end")));
        assertEquals(CallPhase.IDLE, NearCallManager.phase);

        // No answer within 15 s: the call ends as missed, with the voice-message hint.
        click(activity, "\ud83d\udcde");
        String second = cidOf(waitSignal("invite"));
        later(15);
        // The unanswered call sends a missed signal with its own id, shows the hint toast and
        // returns to IDLE.
        assertEquals(second, cidOf(waitSignal("missed")));
        assertEquals("Pas de réponse — laissez un message vocal", ShadowToast.getTextOfLatestToast());
        assertEquals(CallPhase.IDLE, NearCallManager.phase);

        // Answered, but no candidate ever comes: the sound never connects and the call ends after 20 s.
        click(activity, "\ud83d\udcde");
        String third = cidOf(waitSignal("invite"));
        peerSays(me, "NEARCALL:answered:" + third + ":");
        peerSays(me, "NEARCALL:accept:" + third + ":" + b64("v=0\r\ns=koffi\r\n"));
        // The answer has been applied as the remote description, but with no candidate the call
        // stays OUTGOING even though callActive is set.
        assertTrue(waitFor(() -> NearCallManager.peerConnection != null
                && NearCallManager.peerConnection.getRemoteDescription() != null));
        assertTrue(NearCallManager.callActive);
        assertEquals(CallPhase.OUTGOING, NearCallManager.phase);
        later(20);
        assertEquals(CallPhase.IDLE, NearCallManager.phase);
        assertEquals("Le son n’a pas pu se connecter", ShadowToast.getTextOfLatestToast());
        assertEquals(third, cidOf(waitSignal("end")));
    }

    @Test
    public void internetCallIncomingAnsweredRefusedAndUnconnectedEndsAfter20s() throws Exception {
        NearActivity activity = openOnline(false);
        String me = activity.nearStore.loadProfile().userId;

        String cid = UUID.randomUUID().toString();
        peerSays(me, "NEARCALL:invite:" + cid + ":" + b64("v=0\r\ns=koffi\r\n"));
        Dialog dialog = promptShowing(null);
        // The prompt is identified by the "Appel Near" text in its window.
        assertNotNull(find(dialog.getWindow().getDecorView(), "Appel Near"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Answering sends answered first, then accept with the answer in "b64." form.
        assertEquals(cid, cidOf(waitSignal("answered")));
        String accept = waitSignal("accept");
        assertEquals(cid, cidOf(accept));
        assertTrue(accept.split(":", 4)[3].startsWith("b64."));
        assertTrue(waitFor(() -> shows(activity, "En communication")));
        // Signal texts must never appear as chat messages on screen.
        assertTrue(texts(root(activity)).stream().noneMatch(t -> t.startsWith("NEARCALL:")));
        assertEquals(cid, cidOf(waitSignal("ice")));
        peerSays(me, "NEARCALL:ice:" + cid + ":" + ice());
        // The app sends its candidate, and the peer's candidate then connects the media.
        assertTrue(waitFor(() -> NearCallManager.mediaConnected));
        later(25);
        assertEquals(CallPhase.ACTIVE, NearCallManager.phase);
        // The peer's end signal returns the call to IDLE and shows an ended toast.
        peerSays(me, "NEARCALL:end:" + cid + ":");
        assertTrue(waitFor(() -> NearCallManager.phase == CallPhase.IDLE));
        assertEquals("Appel terminé", ShadowToast.getTextOfLatestToast());

        String second = UUID.randomUUID().toString();
        peerSays(me, "NEARCALL:invite:" + second + ":" + b64("v=0\r\ns=koffi\r\n"));
        // The second prompt is told apart from the first; refusing it sends reject with its id.
        press(promptShowing(dialog), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(second, cidOf(waitSignal("reject")));
        assertEquals(CallPhase.IDLE, NearCallManager.phase);

        // The caller goes quiet after its offer (no candidate): 20 s after answering, the call ends.
        String third = UUID.randomUUID().toString();
        peerSays(me, "NEARCALL:invite:" + third + ":" + b64("v=0\r\ns=koffi\r\n"));
        // The latest dialog is noted before the third prompt, so promptShowing waits for a new
        // one.
        Dialog last = ShadowDialog.getLatestDialog();
        press(promptShowing(last), DialogInterface.BUTTON_POSITIVE);
        assertEquals(third, cidOf(waitSignal("answered")));
        // The phase is ACTIVE right after answering, before any media connects; 20 s with no
        // candidate then ends the call with a toast and an end signal.
        assertEquals(CallPhase.ACTIVE, NearCallManager.phase);
        later(20);
        assertEquals(CallPhase.IDLE, NearCallManager.phase);
        assertEquals("Le son n’a pas pu se connecter", ShadowToast.getTextOfLatestToast());
        assertEquals(third, cidOf(waitSignal("end")));
    }
}
