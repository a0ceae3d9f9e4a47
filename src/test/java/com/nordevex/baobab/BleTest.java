/*
 * Robolectric tests drive the app's Bluetooth LE transport from the nearby hub, with the remote
 * phone played by Remote on top of the Bluetooth shadows. Remote intercepts the app's GATT
 * connection and puts itself in front of the app's own callback, so every radio event passes
 * through it before reaching the app. It also records each value the app writes to its inbox, and
 * packets() turns those writes back into JSON, rejoining chunked packets. radarOn prepares an
 * offline hub with the radar running, and linkAwa completes the connection and the hello exchange.
 * Each test then injects notifications with send and checks both the screen and what the app wrote
 * back, while tearDown clears the static state and shadows so the next test starts from nothing.
 */
package com.nordevex.baobab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import app.chat.Ble;
import app.chat.ChatActivity;
import com.google.android.gms.nearby.connection.Air;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothManager;

import static com.nordevex.baobab.MeshTest.shown;
import static com.nordevex.baobab.MeshTest.type;
import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.pickPhoto;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.start;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE transport, reached from NearActivity, with a remote phone played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BleTest {
    /**
     * One hardware address serves as the remote device, as the key the app uses in its per-address
     * maps (mtuByAddress, peers) and as the address passed to the shadow's connection and
     * disconnection events.
     */
    static final String ADDRESS = "5C:AA:00:00:00:01";

    /**
     * Clears static state that would otherwise leak between tests: the Air singleton, the chat
     * screen's current peer, and the three Bluetooth shadows, so each new Remote gets a fresh
     * device and connection interceptor.
     */
    @After
    public void tearDown() {
        Air.reset();
        ChatActivity.currentPeerId = null;
        ChatActivity.currentPeerName = null;
        ShadowBluetoothAdapter.reset();
        ShadowBluetoothDevice.reset();
        ShadowBluetoothManager.reset();
    }

    /**
     * The remote phone "Awa": it advertises the chat service, and its GATT server (inbox for writes,
     * outbox with its 0x2902 descriptor for notifications) is what the app's GATT client finds.
     * It hears the radio events of the link and hands them on to the app's own GATT callback, and
     * keeps every packet the app writes to its inbox.
     */
    static final class Remote extends BluetoothGattCallback {
        /**
         * Obtained from the default adapter for ADDRESS, so it is the same device the app receives
         * in the scan result and later connects to.
         */
        final BluetoothDevice device;
        /**
         * Only these UUIDs from Ble are what the app's client can match; the service is handed to
         * the shadow gatt as discoverable once the app connects.
         */
        final BluetoothGattService service = new BluetoothGattService(Ble.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic outbox = new BluetoothGattCharacteristic(Ble.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        /**
         * Every value the app wrote to the inbox, in arrival order; tests read both its size and
         * its raw entries, and packets() parses it.
         */
        final List<byte[]> written = new ArrayList<>();
        /**
         * A P-256 key pair generated per Remote; its public half goes out in the hello, and its
         * private half opens sealed packets in unseal.
         */
        final KeyPair keys;
        /**
         * Stays null until the app opens a GATT connection to the device, which is why tests wait
         * on gatt != null before calling link().
         */
        BluetoothGatt gatt;
        /**
         * The callback the app registered on connect; Remote takes its place on the shadow gatt
         * and forwards events to it by hand.
         */
        BluetoothGattCallback app;
        /**
         * Set by the last descriptor write: true only when the written value equals the
         * enable-notifications value.
         */
        boolean subscribed;
        /**
         * True from a descriptor write until its posted completion runs on the main looper;
         * characteristic reads completing in that window are not passed on.
         */
        boolean busy;

        Remote(String name) throws Exception {
            BluetoothGattCharacteristic inbox = new BluetoothGattCharacteristic(Ble.WRITE_CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            outbox.addDescriptor(new BluetoothGattDescriptor(Ble.DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(inbox);
            service.addCharacteristic(outbox);
            // The key must be on secp256r1 so that the app's sealing, and unseal's ECDH with X.509
            // public keys, can agree on a curve.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keys = generator.generateKeyPair();
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
            shadowOf(device).setName(name);
            // Runs when the app calls connectGatt on this device: it keeps the gatt, saves the
            // app's callback, and swaps in this Remote. Because of the swap, the later events on
            // the gatt land here first. The service is made discoverable and notifications on the
            // outbox are allowed, so discovery and subscription can succeed.
            shadowOf(device).setGattConnectionInterceptor(g -> {
                gatt = g;
                app = shadowOf(g).getGattCallback();
                shadowOf(g).setGattCallback(this);
                shadowOf(g).addDiscoverableService(service);
                shadowOf(g).allowCharacteristicNotification(outbox);
            });
            // Advertisement: flags, then the complete list of 128-bit service UUIDs (little-endian).
            ByteBuffer adv = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
            // The two AD structures add up to 21 bytes: 3 for the first one, then a 2-byte header
            // and 16 UUID bytes.
            adv.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
            // Writing the low long before the high long, each in little-endian order, lays the
            // 128-bit UUID out byte-reversed, which is how a 128-bit UUID appears in advertising
            // data.
            adv.putLong(Ble.SERVICE_UUID.getLeastSignificantBits()).putLong(Ble.SERVICE_UUID.getMostSignificantBits());
            // The scan record is parsed from the built bytes so the app sees the service UUID the
            // same way it would from a real advertisement; the RSSI of -60 is only a fixed value.
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -60, 0L);
            // Queued on the shadow LE scanner, so the scan the app starts from the radar reports
            // this device.
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Pure pass-through: the app reacts to the connection as if it were still its own
            // callback.
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        /** As a radio does, the write ends later, and a read asked for while it is under way is refused. */
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // The completion is deferred to the main looper, while subscribed and busy are set at
            // once. A read the app starts before the looper runs that task is therefore swallowed
            // by onCharacteristicRead, so the app only gets the outbox value if it waits for the
            // descriptor write to finish.
            subscribed = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue());
            busy = true;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                busy = false;
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            // Mirrors the radio's refusal of a read during a descriptor write: the app never hears
            // of it and gets no value.
            if (!busy) app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The value is cloned so the stored bytes keep what was written even if the
            // characteristic's value changes afterwards; the write is not forwarded to the app.
            written.add(c.getValue().clone());
        }

        /** The link comes up: the app negotiates the MTU, discovers the service and subscribes. */
        void link() {
            // Triggers the app's connected-state handling on the gatt; the app then negotiates
            // MTU, discovers the service and subscribes, each step coming back through this
            // Remote.
            shadowOf(gatt).notifyConnection(ADDRESS);
        }

        /** A notification from Awa's outbox, as the radio hands it to the app. */
        void send(JSONObject packet) {
            // Delivered straight to the app's callback as a change on the outbox, with the
            // packet's JSON text as UTF-8 bytes, the same form the app itself writes.
            app.onCharacteristicChanged(gatt, outbox, packet.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The packet cut into chatChunks of 60 bytes, in order. */
        static List<JSONObject> chunks(String id, JSONObject packet) throws Exception {
            byte[] bytes = packet.toString().getBytes(StandardCharsets.UTF_8);
            // Ceiling division: for example 130 bytes give (130 + 59) / 60 = 3 pieces, covering
            // bytes 0–59, 60–119 and 120–129; an empty packet would give 0 pieces.
            int total = (bytes.length + 59) / 60;
            List<JSONObject> out = new ArrayList<>();
            for (int seq = 0; seq < total; seq++) {
                // The last piece is cut short by Math.min, so only the last one may be under 60
                // bytes.
                byte[] part = Arrays.copyOfRange(bytes, seq * 60, Math.min(bytes.length, seq * 60 + 60));
                // Each piece repeats the id and total so the receiver can collect pieces of
                // several messages at once; the raw bytes are Base64 without line breaks so they
                // sit in a JSON string.
                out.add(new JSONObject().put("t", "chatChunk").put("id", id).put("seq", seq).put("tot", total)
                        .put("data", Base64.encodeToString(part, Base64.NO_WRAP)));
            }
            return out;
        }

        String pubKey() {
            return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        }

        /** Every packet received, chunked ones once all their pieces are in. */
        List<JSONObject> packets() {
            // Every write appears once as itself, chunk or not; a chunked packet also appears a
            // second time, rejoined, right after its last missing piece.
            List<JSONObject> out = new ArrayList<>();
            try {
                Map<String, Map<Integer, byte[]>> parts = new HashMap<>();
                // A copy of written is walked, so writes made during the loop cannot disturb the
                // iteration.
                for (byte[] bytes : new ArrayList<>(written)) {
                    JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    out.add(o);
                    if (!"chatChunk".equals(o.getString("t"))) continue;
                    // Pieces are grouped per message id and keyed by seq, so a piece sent twice
                    // overwrites itself and does not raise the count toward tot.
                    Map<Integer, byte[]> got = parts.computeIfAbsent(o.getString("id"), k -> new HashMap<>());
                    got.put(o.getInt("seq"), Base64.decode(o.getString("data"), Base64.NO_WRAP));
                    // Complete once the number of distinct seqs equals tot; the pieces are then
                    // joined in seq order from 0, so a seq outside 0..tot-1 makes got.get return
                    // null and the write fails.
                    if (got.size() == o.getInt("tot")) {
                        ByteArrayOutputStream joined = new ByteArrayOutputStream();
                        for (int i = 0; i < got.size(); i++) joined.write(got.get(i));
                        out.add(new JSONObject(new String(joined.toByteArray(), StandardCharsets.UTF_8)));
                        // Dropping the id means a piece re-sent after completion starts a new,
                        // incomplete group instead of rejoining the message again.
                        parts.remove(o.getString("id"));
                    }
                }
            } catch (Exception e) {
                // Any parse or decode failure becomes an AssertionError, so it fails the test even
                // from inside a waitFor condition.
                throw new AssertionError(e);
            }
            return out;
        }

        /** The last packet of this type received, or null. */
        JSONObject packet(String type) {
            // Walks all packets, rejoined ones included, and keeps the last match, so a later
            // packet of the same type shadows earlier ones; a packet with no "t" only matches an
            // empty type.
            JSONObject last = null;
            for (JSONObject o : packets()) {
                if (type.equals(o.optString("t"))) last = o;
            }
            return last;
        }

        /** Opens a sealed packet with Awa's private key, as her phone would. */
        JSONObject unseal(JSONObject sealed) throws Exception {
            // The sender's ephemeral public key, X.509-encoded, as the other side of the ECDH
            // agreement.
            byte[] epk = Base64.decode(sealed.getString("epk"), Base64.NO_WRAP);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keys.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(epk)), true);
            // The AES key is SHA-256 over the shared secret followed by the ephemeral key bytes,
            // giving 32 bytes, so AES-256.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(agreement.generateSecret());
            sha.update(epk);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // GCM with a 128-bit tag and the packet's own iv; a wrong key, a changed ciphertext or
            // a wrong iv makes doFinal throw instead of returning data.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sha.digest(), "AES"),
                    new GCMParameterSpec(128, Base64.decode(sealed.getString("iv"), Base64.NO_WRAP)));
            // The from and to ids are bound in as associated data, so a packet whose from or to
            // was changed after sealing fails authentication.
            cipher.updateAAD(("near-sealed|" + sealed.getString("from") + "|" + sealed.getString("to"))
                    .getBytes(StandardCharsets.UTF_8));
            byte[] plain = cipher.doFinal(Base64.decode(sealed.getString("ct"), Base64.NO_WRAP));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        }
    }

    /** The hub started offline with Bluetooth on, an avatar, the Bluetooth permissions and the radar on. */
    static NearActivity radarOn() throws Exception {
        // Order matters: Bluetooth is enabled and the network removed before the hub starts, and
        // the permissions are granted before the scan is tapped.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With no active network the hub is offline, which is the situation the Bluetooth
        // transport is tested in.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NearActivity activity = start(new Intent());
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.NEARBY_WIFI_DEVICES);
        // An avatar is picked before scanning; the tests always set one before turning the radar
        // on.
        click(activity, "Changer la photo de profil");
        pickPhoto(activity, "me.jpg");
        click(activity, "Scanner l’entourage");
        return activity;
    }

    /** Awa is found and linked, and her hello (with her key when sealed) puts her on the radar. */
    static void linkAwa(NearActivity activity, Remote awa, String awaId, boolean withKey) throws Exception {
        // The app has connected once the interceptor has filled in gatt; linking before that would
        // call notifyConnection on null.
        assertTrue(waitFor(() -> awa.gatt != null));
        awa.link();
        // The app's own hello reaching the inbox shows the connect, discovery and subscribe steps
        // went through.
        assertTrue(waitFor(() -> hello(awa) != null));
        // With withKey false the pubKey is empty, and the tests that pass false then read the
        // app's chat and media packets as plain JSON rather than sealed.
        awa.send(new JSONObject().put("t", "hello").put("userId", awaId).put("name", "Awa Mbida").put("bio", "")
                .put("pubKey", withKey ? awa.pubKey() : "").put("mesh", 1));
        // Seeing the hello's display name on screen confirms the app took the peer in before the
        // test goes on.
        assertTrue(waitFor(() -> texts(root(activity)).contains("Awa Mbida")));
    }

    /**
     * The app's last hello written to the remote, or null if none yet.
     */
    static JSONObject hello(Remote awa) {
        return awa.packet("hello");
    }

    /**
     * True once the app has written at least one packet of this type, counting rejoined chunked
     * packets.
     */
    static boolean has(Remote awa, String type) {
        return awa.packet(type) != null;
    }

    @Test
    public void radarFindsTheDeviceLinksExchangesHelloAndDropsItWhenLost() throws Exception {
        Remote awa = new Remote("Awa");
        NearActivity activity = radarOn();
        // The device must be both connected and listed as seen nearby; the status string is the
        // failure message if the wait times out.
        assertTrue(activity.nearStatus, waitFor(() -> awa.gatt != null && shown(activity, "Vu à proximité")));
        // Before any hello, the peer is listed under the advertised device name.
        assertTrue(texts(root(activity)).contains("Awa"));
        // Awa's hello already waits in her outbox: the app reads it once subscribed.
        String awaId = UUID.randomUUID().toString();
        // The hello is put in the outbox before linking, so the app only learns of the peer by
        // reading it, and busy in Remote means the read must come after the subscription finishes.
        awa.outbox.setValue(new JSONObject().put("t", "hello").put("userId", awaId).put("name", "Awa Mbida")
                .put("bio", "").put("pubKey", awa.pubKey()).put("mesh", 1).toString().getBytes(StandardCharsets.UTF_8));
        awa.link();
        assertTrue(waitFor(() -> hello(awa) != null));
        // The app asked for an MTU of 517 and recorded it under the device address.
        assertEquals(Integer.valueOf(517), activity.nearBle.mtuByAddress.get(ADDRESS));
        assertTrue(awa.subscribed);
        // The app's hello carries its own profile id and a Base64 public key of more than 40
        // characters.
        assertEquals(activity.nearStore.loadProfile().userId, hello(awa).getString("userId"));
        assertTrue(hello(awa).getString("pubKey").length() > 40);
        assertTrue(waitFor(() -> shown(activity, "Nouveau proche · Awa Mbida")));
        assertTrue(waitFor(() -> texts(root(activity)).contains("Awa Mbida")));
        // Once the hello is read, the display name replaces the bare device name in the list.
        assertFalse(texts(root(activity)).contains("Awa"));
        // A copy that takes no endpoint id keeps the peer's.
        app.chat.NearPeer linked = activity.nearBle.peers.get(ADDRESS);
        // Passing a null endpoint id to NearPeer.copy keeps the linked peer's own, which for BLE
        // is the device address.
        assertEquals(ADDRESS, app.chat.NearPeer.copy(linked, null, null, "", false, 6).endpointId);

        // Losing the link empties the radar, which then shows its no-peers text.
        shadowOf(awa.gatt).notifyDisconnection(ADDRESS);
        assertTrue(waitFor(() -> texts(root(activity)).contains("Aucun pair pour l’instant.")));
    }

    @Test
    public void offlineTextGoesSealedInChunksIsAckedAndPeerChunksAreReassembledAfterNack() throws Exception {
        Remote awa = new Remote("Awa");
        NearActivity activity = radarOn();
        String awaId = UUID.randomUUID().toString();
        linkAwa(activity, awa, awaId, true);
        click(activity, "Discuter");
        type(activity, "Bonjour Awa, par Bluetooth seulement");
        // Waits until a complete sealed packet can be rejoined from the chunks the app wrote.
        assertTrue(waitFor(() -> has(awa, "sealed")));
        List<JSONObject> chunks = new ArrayList<>();
        for (byte[] w : awa.written) {
            // With the 517 MTU, one write may carry at most 514 bytes, since 3 bytes of each
            // packet go to the ATT header.
            assertTrue(w.length <= 517 - 3);
            JSONObject o = new JSONObject(new String(w, StandardCharsets.UTF_8));
            if ("chatChunk".equals(o.getString("t"))) chunks.add(o);
        }
        JSONObject chat = awa.unseal(awa.packet("sealed"));
        assertEquals("Bonjour Awa, par Bluetooth seulement", chat.getString("text"));
        // The plaintext must not appear anywhere in the sealed packet's JSON, only inside its
        // ciphertext.
        assertFalse(awa.packet("sealed").toString().contains("Bluetooth seulement"));
        // A tot above 1 proves the sealed message was split rather than sent in a single write.
        assertTrue(chunks.get(chunks.size() - 1).getInt("tot") > 1);

        // Awa lost the second piece and asks for it again.
        int before = awa.written.size();
        awa.send(new JSONObject().put("t", "nack").put("id", chat.getString("id")).put("from", awaId)
                .put("missing", new JSONArray().put(1)));
        assertTrue(waitFor(() -> awa.written.size() > before));
        JSONObject again = new JSONObject(new String(awa.written.get(before), StandardCharsets.UTF_8));
        // The nack listed only index 1, and the app answers with that piece alone.
        assertEquals(1, again.getInt("seq"));
        // The message only gets its ✓ mark once the peer acks its id, not when the pieces were
        // sent.
        assertFalse(shown(activity, "✓"));
        awa.send(new JSONObject().put("t", "ack").put("id", chat.getString("id")).put("from", awaId));
        assertTrue(waitFor(() -> shown(activity, "✓")));

        // Awa's long sealed message arrives in one burst of pieces, one of them lost: the app asks once for
        // it, keeps the others and completes the message with the re-sent piece.
        String me = activity.nearStore.loadProfile().userId;
        // The packet is sealed here in the test for the app's own user, after the app's own public
        // key has been stored under its own user id.
        crypto.PacketSealer.storePublicKey(activity, me, crypto.PacketSealer.publicKey(activity));
        String id = UUID.randomUUID().toString();
        JSONObject sealed = crypto.PacketSealer.wrap(activity, me, awaId, new JSONObject()
                .put("t", "chat").put("id", id).put("from", awaId).put("to", me).put("name", "Awa Mbida")
                .put("text", "Un long message d’Awa qui ne tient pas dans une seule écriture BLE, coupé en morceaux."));
        assertEquals("sealed", sealed.getString("t"));
        List<JSONObject> pieces = Remote.chunks(id, sealed);
        for (JSONObject piece : pieces) {
            // Every piece but seq 1 is delivered, leaving exactly one hole in the message.
            if (piece.getInt("seq") != 1) awa.send(piece);
        }
        assertTrue(waitFor(() -> has(awa, "nack")));
        // Draining pending work lets any second nack the app might send show up before the count
        // is checked.
        NearHubTest.idle();
        // Only one nack is sent, and it names only the missing index, so the pieces already
        // received are kept.
        assertEquals(1, nacks(awa));
        assertEquals("[1]", awa.packet("nack").getJSONArray("missing").toString());
        // The message must not appear while a piece is missing; the re-sent piece completes it and
        // the app acks the message id.
        assertFalse(shown(activity, "coupé en morceaux"));
        awa.send(pieces.get(1));
        assertTrue(waitFor(() -> shown(activity, "coupé en morceaux")));
        assertEquals(id, awa.packet("ack").getString("id"));
    }
    @Test
    public void photoTravelsAsMediaToThePeerAndItsVoiceNoteAppearsHere() throws Exception {
        Remote awa = new Remote("Awa");
        NearActivity activity = radarOn();
        String awaId = UUID.randomUUID().toString();
        // No key in the hello, so the photo is expected as a plain media packet whose Base64 data
        // is the picked file's bytes.
        linkAwa(activity, awa, awaId, false);
        click(activity, "Discuter");
        click(activity, "+");
        pickPhoto(activity, "pour-awa.jpg");
        assertTrue(waitFor(() -> has(awa, "media")));
        JSONObject media = awa.packet("media");
        assertEquals("pour-awa.jpg", media.getString("fileName"));
        byte[] photo = java.nio.file.Files.readAllBytes(new java.io.File(activity.getCacheDir(), "pour-awa.jpg").toPath());
        assertArrayEquals(photo, Base64.decode(media.getString("data"), Base64.NO_WRAP));

        // 3000 random bytes with a fixed seed become 4000 Base64 characters, so the packet is over
        // 4000 bytes and splits into at least 67 pieces of 60 bytes.
        byte[] voice = new byte[3000];
        new java.util.Random(7).nextBytes(voice);
        String id = UUID.randomUUID().toString();
        for (JSONObject piece : Remote.chunks(id, new JSONObject().put("t", "media").put("id", id).put("text", "")
                .put("ts", System.currentTimeMillis()).put("from", awaId).put("name", "Awa Mbida").put("kind", "audio")
                .put("mime", "audio/mp4").put("fileName", "vocal.m4a").put("data", Base64.encodeToString(voice, Base64.NO_WRAP)))) {
            awa.send(piece);
        }
        // The voice note shows once all pieces arrive; the stored message is then looked up under
        // the canonical form of the sender's id.
        assertTrue(waitFor(() -> shown(activity, "🎤 Vocal")));
        String peer = activity.nearStore.canonicalPeerId(awaId);
        app.chat.NearMessage got = null;
        for (app.chat.NearMessage m : activity.nearStore.conversationMessages(peer)) {
            if (id.equals(m.id)) got = m;
        }
        assertNotNull(got);
        assertEquals("audio", got.kind);
        // The saved media file must hold exactly the bytes that were sent.
        assertArrayEquals(voice, java.nio.file.Files.readAllBytes(new java.io.File(got.mediaLocalPath).toPath()));
    }

    @Test
    public void openingTheConversationSendsReadAndThePeersReadMarksOursRead() throws Exception {
        Remote awa = new Remote("Awa");
        NearActivity activity = radarOn();
        String awaId = UUID.randomUUID().toString();
        linkAwa(activity, awa, awaId, false);
        // A conversation file under the id as an older version wrote it keeps its messages.
        java.io.File legacy = new java.io.File(activity.nearStore.messageFile(awaId, true).getParentFile(),
                "msg-" + awaId.toUpperCase() + ".json");
        String old = new JSONArray().put(new JSONObject().put("id", "ancien").put("peerId", awaId.toUpperCase())
                .put("text", "Un ancien message").put("createdAt", 1L)).toString();
        java.nio.file.Files.write(legacy.toPath(), old.getBytes(StandardCharsets.UTF_8));
        String incoming = UUID.randomUUID().toString();
        awa.send(new JSONObject().put("t", "chat").put("id", incoming).put("text", "Tu me lis ?").put("from", awaId)
                .put("to", "").put("name", "Awa Mbida"));
        // An incoming chat is acked at once, but no read is sent until the conversation is opened.
        assertTrue(waitFor(() -> has(awa, "ack")));
        assertFalse(has(awa, "read"));
        click(activity, "Discuter");
        assertTrue(waitFor(() -> has(awa, "read")));
        // The read names the incoming message and the app's own user id.
        assertEquals(incoming, awa.packet("read").getString("id"));
        assertEquals(activity.nearStore.loadProfile().userId, awa.packet("read").getString("from"));

        type(activity, "Oui, je te lis");
        assertTrue(waitFor(() -> has(awa, "chat") && "Oui, je te lis".equals(awa.packet("chat").optString("text"))));
        // ✓✓ only appears after the peer sends a read for the app's outgoing chat id.
        assertFalse(shown(activity, "✓✓"));
        awa.send(new JSONObject().put("t", "read").put("id", awa.packet("chat").getString("id")).put("from", awaId));
        assertTrue(waitFor(() -> shown(activity, "✓✓")));
        // The old file is left byte for byte as it was written.
        assertEquals(old, new String(java.nio.file.Files.readAllBytes(legacy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPieceThatNeverComesIsAskedThreeTimesThenTheMessageIsDropped() throws Exception {
        Remote awa = new Remote("Awa");
        NearActivity activity = radarOn();
        String awaId = UUID.randomUUID().toString();
        linkAwa(activity, awa, awaId, false);
        click(activity, "Discuter");
        String id = UUID.randomUUID().toString();
        List<JSONObject> pieces = Remote.chunks(id, new JSONObject().put("t", "chat").put("id", id)
                .put("text", "Ce message perd un morceau pour de bon, et Awa ne répond plus aux demandes.")
                .put("from", awaId).put("to", "").put("name", "Awa Mbida"));
        for (JSONObject piece : pieces) {
            // Piece 1 never comes; the app is expected to keep asking for it.
            if (piece.getInt("seq") != 1) awa.send(piece);
        }
        // Three nacks are awaited; the five idles that follow leave room for a fourth, which must
        // not come.
        assertTrue(waitFor(() -> nacks(awa) == 3));
        NearHubTest.idle();
        NearHubTest.idle();
        NearHubTest.idle();
        NearHubTest.idle();
        NearHubTest.idle();
        assertEquals(3, nacks(awa));
        // Piece 1 arriving after the nacks stopped no longer completes the message, so it must not
        // be shown.
        awa.send(pieces.get(1));
        NearHubTest.idle();
        assertFalse(shown(activity, "perd un morceau"));
    }

    @Test
    public void aCentralLinkedToOurServerIsKeptHeardAndDroppedWhenItLeaves() throws Exception {
        NearActivity activity = radarOn();
        // Here the app is the server: a central connects to its GATT server instead of the app
        // connecting out.
        android.bluetooth.BluetoothGattServer server = activity.nearBle.gattServer;
        BluetoothGattService service = server.getService(Ble.SERVICE_UUID);
        // The app's service offers the notify characteristic with its descriptor, so a central can
        // subscribe.
        assertNotNull(service.getCharacteristic(Ble.NOTIFY_CHARACTERISTIC_UUID).getDescriptor(Ble.DESCRIPTOR_UUID));
        BluetoothGattCharacteristic inbox = service.getCharacteristic(Ble.WRITE_CHARACTERISTIC_UUID);
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5C:AA:00:00:00:02");
        shadowOf(server).notifyConnection(phone);
        // The central's address is tracked as soon as it connects, before any packet.
        assertTrue(activity.nearBle.connectedCentrals.contains("5C:AA:00:00:00:02"));

        String bintaId = UUID.randomUUID().toString();
        byte[] hello = new JSONObject().put("t", "hello").put("userId", bintaId).put("name", "Binta Diallo")
                .put("bio", "").put("pubKey", "").put("mesh", 1).toString().getBytes(StandardCharsets.UTF_8);
        // The write arguments are device, request id, characteristic, prepared write, response
        // needed, offset and value; only this hello asks for a response, and exactly one is sent.
        shadowOf(server).notifyOnCharacteristicWriteRequest(phone, 1, inbox, false, true, 0, hello);
        assertTrue(waitFor(() -> texts(root(activity)).contains("Binta Diallo")));
        assertEquals(1, shadowOf(server).getResponses().size());
        // An unsealed chat from this link in another user's name is not taken.
        String other = UUID.randomUUID().toString();
        // A plain chat whose from differs from the id this link gave in its hello.
        byte[] forged = new JSONObject().put("t", "chat").put("id", UUID.randomUUID().toString()).put("text", "Pas de moi")
                .put("from", other).put("to", "").put("name", "Awa Mbida").toString().getBytes(StandardCharsets.UTF_8);
        shadowOf(server).notifyOnCharacteristicWriteRequest(phone, 2, inbox, false, false, 0, forged);
        String id = UUID.randomUUID().toString();
        byte[] chat = new JSONObject().put("t", "chat").put("id", id).put("text", "Salut depuis mon iPhone")
                .put("from", bintaId).put("to", "").put("name", "Binta Diallo").toString().getBytes(StandardCharsets.UTF_8);
        shadowOf(server).notifyOnCharacteristicWriteRequest(phone, 2, inbox, false, false, 0, chat);
        // The genuine chat is found under the canonical form of the hello's id, while nothing is
        // stored under the other id.
        String peer = activity.nearStore.canonicalPeerId(bintaId);
        assertTrue(waitFor(() -> {
            for (app.chat.NearMessage m : activity.nearStore.conversationMessages(peer)) {
                if (id.equals(m.id) && "Salut depuis mon iPhone".equals(m.text)) return true;
            }
            return false;
        }));
        assertTrue(activity.nearStore.conversationMessages(other).isEmpty());

        shadowOf(server).notifyDisconnection(phone);
        // Disconnecting removes the central and empties the radar.
        assertTrue(activity.nearBle.connectedCentrals.isEmpty());
        assertTrue(waitFor(() -> texts(root(activity)).contains("Aucun pair pour l’instant.")));
    }

    /**
     * Counts the nack packets the app wrote to the remote; nacks are not chunked, so each write
     * counts once.
     */
    static int nacks(Remote awa) {
        int n = 0;
        for (JSONObject o : awa.packets()) {
            if ("nack".equals(o.optString("t"))) n++;
        }
        return n;
    }
}
