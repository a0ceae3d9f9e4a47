/*
 * Drives NearActivity under Robolectric against a remote endpoint joined through Air, and checks
 * the mesh's JSON packets in both directions: the hello exchange and peer list, plain then sealed
 * chat with acks, typing signals, profile photos, media metadata followed by file payloads, and
 * relay forwarding. radarOn brings the hub up with permissions, an avatar and scanning. linkAwa
 * has the remote advertise SERVICE, waits for the link and sends a hello so the peer appears by
 * name. Outgoing traffic is read back with packet, which parses everything the remote received,
 * and incoming traffic is injected with send.
 */
package com.nordevex.baobab;

import android.content.Intent;
import app.chat.ChatActivity;
import com.google.android.gms.nearby.connection.Air;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.pickPhoto;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.start;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Nearby mesh, reached from NearActivity against a remote device on the stand-in air. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshTest {
    /**
     * Service name the remote advertises; in these tests the app only connects after a remote
     * advertises it, and NearBrowserTest reuses the same constant.
     */
    static final String SERVICE = "com.nordevex.baobab.near";

    @After
    public void tearDown() {
        // Air and ChatActivity.currentPeerId are static, so without this reset a joined remote or
        // an open conversation from one test would carry into the next.
        Air.reset();
        ChatActivity.currentPeerId = null;
    }

    /** Starts the hub with an avatar and the radar on. */
    static NearActivity radarOn() throws Exception {
        NearActivity activity = start(new Intent());
        // Permissions are granted before the scan button is clicked; NearBrowserTest shows that
        // without them the click only requests BLUETOOTH_SCAN and the radar stays off.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.NEARBY_WIFI_DEVICES);
        // The avatar is set first, with pickPhoto answering the picker with me.jpg, so the hub has
        // a profile photo before the radar starts.
        click(activity, "Changer la photo de profil");
        pickPhoto(activity, "me.jpg");
        click(activity, "Scanner l’entourage");
        return activity;
    }

    /** Joins the air as "Awa", waits for the app to link, and sends the remote's hello. */
    static String linkAwa(NearActivity activity, Air.Remote remote, String awaId, String pubKey) throws Exception {
        remote.advertise(SERVICE);
        // waitFor polls until the app has connected to the advertised remote; the first connected
        // endpoint id, seen from the remote's side, is the app, and every later send addresses it.
        assertTrue(waitFor(() -> !remote.connected().isEmpty()));
        String me = remote.connected().iterator().next();
        // A null pubKey becomes an empty string, so the app knows the peer without a key; the
        // second test relies on this to see chat go out as plain text first.
        send(remote, me, new JSONObject().put("t", "hello").put("userId", awaId).put("name", "Awa Mbida")
                .put("bio", "").put("pubKey", pubKey == null ? "" : pubKey).put("mesh", 1));
        assertTrue(waitFor(() -> texts(root(activity)).contains("Awa Mbida")));
        return me;
    }

    static void send(Air.Remote remote, String endpointId, JSONObject packet) {
        // Packets travel as the UTF-8 bytes of the JSON text, the same encoding packet uses to
        // read them back.
        remote.sendBytes(endpointId, packet.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The last packet of the given type the remote received, or null. */
    static JSONObject packet(Air.Remote remote, String type) {
        JSONObject last = null;
        // Walks the whole receive log in order, so a later packet of the same type replaces an
        // earlier one; file payloads have null bytes and non-JSON bytes throw and are skipped, so
        // neither stops the scan.
        for (Air.Remote.Received r : remote.received()) {
            if (r.bytes == null) continue;
            try {
                JSONObject o = new JSONObject(new String(r.bytes, StandardCharsets.UTF_8));
                // optString gives an empty string when "t" is absent, so an untyped packet never
                // matches a non-empty type.
                if (type.equals(o.optString("t"))) last = o;
            } catch (Exception ignored) {
                // not JSON
            }
        }
        return last;
    }

    static boolean shown(NearActivity activity, String part) {
        // Matches a substring of each text, unlike texts(...).contains, which needs the whole text
        // to be equal.
        for (String t : texts(root(activity))) {
            if (t.contains(part)) return true;
        }
        return false;
    }

    static void type(NearActivity activity, String text) {
        ((EditText) find(root(activity), "Message")).setText(text);
        click(activity, "Envoyer");
    }

    @Test
    public void radarShowsNearbyDeviceByItsHelloAndDropsItWhenItLeaves() throws Exception {
        NearActivity activity = radarOn();
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        linkAwa(activity, remote, UUID.randomUUID().toString(), null);
        // The heading only appears once the peer has been listed by the name from its hello.
        assertTrue(texts(root(activity)).contains("Proches détectés"));
        JSONObject hello = packet(remote, "hello");
        assertNotNull(hello);
        // The app's own hello must carry the stored profile's userId, and its pubKey must be
        // longer than 40 characters, so an empty or near-empty key fails.
        assertEquals(activity.nearStore.loadProfile().userId, hello.getString("userId"));
        assertTrue(hello.getString("pubKey").length() > 40);
        // After the remote leaves the air, the peer list must empty until the placeholder text
        // shows.
        remote.leave();
        assertTrue(waitFor(() -> texts(root(activity)).contains("Aucun pair pour l’instant.")));
    }

    @Test
    public void offlineTextGoesPlainThenSealedIsAckedAndIncomingIsShown() throws Exception {
        NearActivity activity = radarOn();
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String me = linkAwa(activity, remote, awaId, null);
        click(activity, "Discuter");
        // The phone turns: the same screen goes on, radar on and link kept.
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange recreates the activity; the new instance must still have the radar
        // flag set, while the test goes on through the first activity reference.
        assertTrue(NearHubTest.controller.configurationChange().get().nearRadarEnabled);
        type(activity, "Bonjour Awa");
        // The peer's hello had an empty key, so this first message must go as a plain chat packet
        // whose text is readable.
        assertTrue(waitFor(() -> packet(remote, "chat") != null));
        JSONObject chat = packet(remote, "chat");
        assertEquals("Bonjour Awa", chat.getString("text"));
        assertTrue(shown(activity, "Bonjour Awa"));
        // No delivery mark yet: the check mark must wait for an ack naming this message's id.
        assertTrue(!shown(activity, "✓"));
        // The ack carries the chat packet's own id and the sender awaId; the check mark must then
        // appear.
        send(remote, me, new JSONObject().put("t", "ack").put("id", chat.getString("id")).put("from", awaId));
        assertTrue(waitFor(() -> shown(activity, "✓")));

        // A fresh P-256 key pair; its public half, X.509-encoded and Base64 without line breaks,
        // is announced in a second hello so the app learns the peer's key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        String pub = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        send(remote, me, new JSONObject().put("t", "hello").put("userId", awaId).put("name", "Awa Mbida")
                .put("bio", "").put("pubKey", pub).put("mesh", 1));
        // idle lets the app process the new hello before the next message is typed, so the key is
        // known when it is sent.
        idle();
        type(activity, "Message scellé");
        assertTrue(waitFor(() -> packet(remote, "sealed") != null));
        // With a key known, the message must go as a sealed packet whose JSON does not contain the
        // plaintext anywhere.
        assertTrue(!packet(remote, "sealed").toString().contains("Message scellé"));

        // An incoming chat with an empty "to" must still show in the open conversation.
        send(remote, me, new JSONObject().put("t", "chat").put("id", UUID.randomUUID().toString())
                .put("text", "Salut, bien reçu").put("from", awaId).put("to", "").put("name", "Awa Mbida"));
        assertTrue(waitFor(() -> shown(activity, "Salut, bien reçu")));

        String bintaId = UUID.randomUUID().toString();
        // The unread count is read before the packet is sent, so the comparison holds whatever
        // earlier messages left.
        int unread = activity.nearStore.totalUnread();
        send(remote, me, new JSONObject().put("t", "chat").put("id", UUID.randomUUID().toString())
                .put("text", "Je suis Binta").put("from", bintaId).put("to", "").put("name", "Binta"));
        // A chat from a sender id the app has never seen must add that sender as a friend and
        // raise the unread total.
        assertTrue(waitFor(() -> activity.nearStore.isFriend(bintaId)));
        assertTrue(activity.nearStore.totalUnread() > unread);
    }

    @Test
    public void typingSignalAndProfilePhotoFromThePeer() throws Exception {
        NearActivity activity = radarOn();
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String me = linkAwa(activity, remote, awaId, null);
        click(activity, "Discuter");
        String myId = activity.nearStore.loadProfile().userId;
        // Typing packets address the app's own userId; "on" true must show the "écrit" indicator
        // and false must remove it.
        send(remote, me, new JSONObject().put("t", "typing").put("from", awaId).put("to", myId).put("on", true));
        assertTrue(waitFor(() -> shown(activity, "écrit")));
        send(remote, me, new JSONObject().put("t", "typing").put("from", awaId).put("to", myId).put("on", false));
        assertTrue(waitFor(() -> !shown(activity, "écrit")));

        // A 32×32 solid bitmap, JPEG-compressed at quality 90 and Base64-encoded without wraps,
        // makes a small valid profile photo.
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFC62828);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        send(remote, me, new JSONObject().put("t", "profilePhoto").put("from", awaId).put("name", "Awa Mbida")
                .put("b64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)));
        // peerPhotoPath is null until the packet is handled, hence the null check before the file
        // length is read; the stored file must be non-empty.
        assertTrue(waitFor(() -> activity.nearStore.peerPhotoPath(awaId) != null
                && new java.io.File(activity.nearStore.peerPhotoPath(awaId)).length() > 0));
    }

    @Test
    public void photoGoesAsMediaMetaPlusFileAndFileFromThePeerIsStored() throws Exception {
        NearActivity activity = radarOn();
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String me = linkAwa(activity, remote, awaId, null);
        click(activity, "Discuter");
        // "+" opens the attachment picker, which pickPhoto answers with sortie.jpg.
        click(activity, "+");
        pickPhoto(activity, "sortie.jpg");
        // A sent photo goes as two deliveries: a mediaMeta JSON packet, then a file payload that
        // arrives in Received.file with null bytes.
        assertTrue(waitFor(() -> packet(remote, "mediaMeta") != null));
        assertTrue(waitFor(() -> {
            for (Air.Remote.Received r : remote.received()) {
                if (r.file != null && r.file.length() > 0) return true;
            }
            return false;
        }));

        java.io.File photo = new java.io.File(activity.getCacheDir(), "awa.jpg");
        // The content is 28 bytes of text; the app gets no image here, only a file of known
        // length.
        byte[] bytes = "not really a jpeg but a file".getBytes(StandardCharsets.UTF_8);
        java.nio.file.Files.write(photo.toPath(), bytes);
        String id = UUID.randomUUID().toString();
        // The meta announces id, kind "file" and size before the file is sent, so the app can tie
        // the later payload to this message id.
        send(remote, me, new JSONObject().put("t", "mediaMeta").put("id", id).put("kind", "file")
                .put("mime", "application/octet-stream").put("fileName", "awa.bin").put("size", bytes.length)
                .put("text", "Voici le fichier").put("from", awaId).put("name", "Awa Mbida"));
        remote.sendFile(me, photo);
        // Messages are stored under the canonical peer id, so the conversation is looked up with
        // canonicalPeerId(awaId) rather than awaId itself.
        String peer = activity.nearStore.canonicalPeerId(awaId);
        assertTrue(waitFor(() -> {
            for (app.chat.NearMessage m : activity.nearStore.conversationMessages(peer)) {
                // The test only passes once the message with this id has a local file whose length
                // equals the announced 28 bytes.
                if (id.equals(m.id) && m.mediaLocalPath != null && new java.io.File(m.mediaLocalPath).length() == bytes.length) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void relayIsForwardedWithHopAndStopsAtItsTtl() throws Exception {
        NearActivity activity = radarOn();
        Air.Remote awa = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String me = linkAwa(activity, awa, awaId, null);
        // A second remote joins and connects so the app has a neighbour other than the sender to
        // forward relays to.
        Air.Remote binta = Air.join("Bzzzzzzzy|Binta");
        binta.advertise(SERVICE);
        assertTrue(waitFor(() -> !binta.connected().isEmpty()));
        // A random id that no device on the air has, so the relay is not addressed to the app.
        String far = UUID.randomUUID().toString();
        JSONObject chat = new JSONObject().put("t", "chat").put("text", "Pour Koffi").put("from", awaId);
        // ttl 0 with hop 3: this relay must not be forwarded at all.
        send(awa, me, new JSONObject().put("t", "relay").put("id", "r-dead").put("from", awaId).put("to", far)
                .put("payload", chat).put("ttl", 0).put("hop", 3).put("lastHop", awaId));
        // ttl 2 with hop 0: the forwarded copy must show hop 1, ttl 1 and the app's own userId as
        // lastHop.
        send(awa, me, new JSONObject().put("t", "relay").put("id", "r-live").put("from", awaId).put("to", far)
                .put("payload", chat).put("ttl", 2).put("hop", 0).put("lastHop", awaId));
        assertTrue(waitFor(() -> packet(binta, "relay") != null));
        JSONObject forwarded = packet(binta, "relay");
        // r-dead was sent first, so packet, which keeps the last relay, would return r-live even
        // if r-dead had been forwarded; the loop below checks that case.
        assertEquals("r-live", forwarded.getString("id"));
        assertEquals(1, forwarded.getInt("hop"));
        assertEquals(1, forwarded.getInt("ttl"));
        assertEquals(activity.nearStore.loadProfile().userId, forwarded.getString("lastHop"));
        for (Air.Remote.Received r : binta.received()) {
            // Every received byte payload, whatever its type, must be free of the r-dead id.
            assertTrue(r.bytes == null || !new String(r.bytes, StandardCharsets.UTF_8).contains("r-dead"));
        }
    }
}
