package com.nordevex.baobab;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import app.chat.BrowserActivity;
import app.chat.CallPhase;
import app.chat.ChatActivity;
import app.chat.NearCallController;
import app.chat.NearCallManager;
import com.google.android.gms.nearby.connection.Air;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import server.NearApiServer;

import static com.nordevex.baobab.BrowserTest.menu;
import static com.nordevex.baobab.BrowserTest.startBrowser;
import static com.nordevex.baobab.MeshTest.SERVICE;
import static com.nordevex.baobab.MeshTest.packet;
import static com.nordevex.baobab.MeshTest.send;
import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.pickPhoto;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.start;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Near hub inside the browser (baobab://near), reached from the started BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearBrowserTest {

    /**
     * Only the internet call test starts a server; it stays null otherwise.
     */
    private com.sun.net.httpserver.HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        // Call state in NearCallManager is static, so a call left by one test is ended before the
        // next.
        NearCallManager.endCall(false);
        Air.reset();
        ShadowWebView.reset();
        ChatActivity.currentPeerId = null;
    }

    /**
     * The same substring check as MeshTest.shown, taking any Activity so it works on the browser.
     */
    static boolean shown(Activity activity, String part) {
        for (String t : texts(root(activity))) {
            if (t.contains(part)) return true;
        }
        return false;
    }

    /** The browser on its Near tab with an avatar, the permissions granted and the radar on. */
    static BrowserActivity nearTabScanning() throws Exception {
        BrowserActivity activity = startBrowser();
        menu(activity, 5);
        return scanWithPermissions(activity);
    }

    static BrowserActivity scanWithPermissions(BrowserActivity activity) throws Exception {
        // Bluetooth is switched on in the shadow adapter before scanning;
        // radarFindsPeersStopsAndKeepsItsStateAcrossTabs expects nearBle to be non-null once the
        // scan starts.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        // The avatar is set before scanning, with pickPhoto answering the picker.
        click(activity, "Changer la photo de profil");
        pickPhoto(activity, "me.jpg");
        click(activity, "Scanner l’entourage");
        return activity;
    }

    /** Awa joins the air, the browser links her, and her hello names her; returns the app's endpoint at her side. */
    static String linkAwa(BrowserActivity activity, Air.Remote remote, String awaId) throws Exception {
        // Same steps as MeshTest.linkAwa, but the hello always carries an empty pubKey.
        remote.advertise(SERVICE);
        assertTrue(waitFor(() -> !remote.connected().isEmpty()));
        String me = remote.connected().iterator().next();
        send(remote, me, new JSONObject().put("t", "hello").put("userId", awaId).put("name", "Awa Mbida")
                .put("bio", "").put("pubKey", "").put("mesh", 1));
        assertTrue(waitFor(() -> shown(activity, "Awa Mbida")));
        return me;
    }

    @Test
    public void nearMenuItemOpensTheSameHubOverTheSameStore() {
        // NearActivity is started first, so the profile and its userId already exist when the
        // browser opens.
        NearActivity near = start(new android.content.Intent());
        String userId = near.nearStore.loadProfile().userId;
        BrowserActivity activity = startBrowser();
        menu(activity, 5);
        assertEquals("baobab://near", activity.tabs.get(activity.currentTab).url);
        assertTrue(texts(root(activity)).contains("Scanner l’entourage"));
        // The browser's store must return the userId that NearActivity created, showing both read
        // the same store.
        assertEquals(userId, activity.nearStore.loadProfile().userId);
    }

    @Test
    public void radarFindsPeersStopsAndKeepsItsStateAcrossTabs() throws Exception {
        BrowserActivity activity = startBrowser();
        menu(activity, 5);
        // Before permissions are granted, the scan click only asks for them: nearActive stays
        // false and BLUETOOTH_SCAN is among the requested permissions.
        click(activity, "Scanner l’entourage");
        assertFalse(activity.nearActive);
        assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.BLUETOOTH_SCAN));
        // The same activity is reused: this grants the permissions and clicks scan again, which
        // now must start the mesh and BLE.
        scanWithPermissions(activity);
        assertTrue(activity.nearActive && activity.nearMesh.started && activity.nearBle != null);
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        linkAwa(activity, remote, UUID.randomUUID().toString());

        // Confirming the "1" dialog takes the screen away from the hub, so the peer's name is no
        // longer shown.
        click(activity, "1");
        BrowserTest.button(BrowserTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown(activity, "Awa Mbida"));
        // The first entry of the "2" dialog brings the hub back, with the peer listed and the
        // radar still active.
        click(activity, "2");
        BrowserTest.pick(BrowserTest.dialog(), 0);
        assertTrue(shown(activity, "Awa Mbida"));
        assertTrue(activity.nearActive);

        click(activity, "Arrêter le scan");
        // Stopping the scan turns the radar off, while the status text says the app is still
        // reachable and the scan button comes back.
        assertFalse(activity.nearActive);
        assertTrue(shown(activity, "Joignable actif — radar arrêté"));
        assertTrue(shown(activity, "Scanner l’entourage"));
    }

    @Test
    public void chatSendsAndReceivesAndAMessageOnAnotherTabNotifies() throws Exception {
        BrowserActivity activity = nearTabScanning();
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String me = linkAwa(activity, remote, awaId);
        click(activity, "Discuter");
        ((android.widget.EditText) find(root(activity), "Message")).setText("Bonjour depuis le navigateur");
        click(activity, "Envoyer");
        assertTrue(waitFor(() -> packet(remote, "chat") != null));
        assertEquals("Bonjour depuis le navigateur", packet(remote, "chat").getString("text"));
        send(remote, me, new JSONObject().put("t", "chat").put("id", UUID.randomUUID().toString())
                .put("text", "Bien reçu").put("from", awaId).put("to", "").put("name", "Awa Mbida"));
        assertTrue(waitFor(() -> shown(activity, "Bien reçu")));

        // With another tab shown, an incoming mesh chat must raise a toast prefixed "Nearby · ".
        click(activity, "1");
        BrowserTest.button(BrowserTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        send(remote, me, new JSONObject().put("t", "chat").put("id", UUID.randomUUID().toString())
                .put("text", "Tu es là ?").put("from", awaId).put("to", "").put("name", "Awa Mbida"));
        assertTrue(waitFor(() -> "Nearby · Tu es là ?".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));

        // Over BLE, a message from another contact while another tab is shown is also notified.
        android.bluetooth.BluetoothGattServer server = activity.nearBle.gattServer;
        android.bluetooth.BluetoothGattCharacteristic inbox =
                server.getService(app.chat.Ble.SERVICE_UUID).getCharacteristic(app.chat.Ble.WRITE_CHARACTERISTIC_UUID);
        android.bluetooth.BluetoothDevice phone =
                android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5C:AA:00:00:00:03");
        // The connection is notified first, then a hello introduces binta, then her chat, with
        // request ids 1 and 2 in that order.
        shadowOf(server).notifyConnection(phone);
        String binta = UUID.randomUUID().toString();
        shadowOf(server).notifyOnCharacteristicWriteRequest(phone, 1, inbox, false, false, 0, new JSONObject()
                .put("t", "hello").put("userId", binta).put("name", "Binta Diallo").put("bio", "").put("pubKey", "")
                .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        shadowOf(server).notifyOnCharacteristicWriteRequest(phone, 2, inbox, false, false, 0, new JSONObject()
                .put("t", "chat").put("id", UUID.randomUUID().toString()).put("text", "Par Bluetooth")
                .put("from", binta).put("to", "").put("name", "Binta Diallo").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The BLE chat must post a system notification and a toast prefixed "BLE · ".
        assertTrue(waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        assertEquals("BLE · Par Bluetooth", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void internetCallFromTheNearTabSendsItsInviteAndConnectsWhenAnswered() throws Exception {
        NearCallManager.signaler = null; // a fresh process: no NearActivity has set the calls up
        NearCallManager.appContext = null;
        // Port 0 lets the server take any free port, read back from its address.
        server = NearApiServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        String koffi = UUID.randomUUID().toString();
        CallsTest.onlineWithMicrophone();
        BrowserActivity activity = startBrowser();
        // The API URL is stored before the hub opens, so calls and messages go to the local
        // server.
        activity.nearStore.prefs.edit().putString("nearApiUrl", url).apply();
        String me = activity.nearStore.loadProfile().userId;
        menu(activity, 5);
        // Adds the remote by its random id alone, so the call has no mesh link and must go through
        // the server.
        click(activity, "Ajouter un contact par ID…");
        NearHubTest.typeInDialog("UUID ami", koffi);
        NearHubTest.confirmDialog();
        // The call button is found by this escaped label.
        click(activity, "\ud83d\udcde");
        String[] invite = {""};
        // Polls the server's message list for the callee; a failed request counts as not yet sent,
        // and the one-element array lets the lambda hand the body out.
        assertTrue(waitFor(() -> {
            try {
                invite[0] = NearHubTest.get(url + "/v1/messages?userId=" + koffi);
            } catch (Exception e) {
                return false;
            }
            return invite[0].contains("NEARCALL:invite:");
        }));
        // The call id is the text after "NEARCALL:invite:" up to the next colon; for
        // "…NEARCALL:invite:c9:…" it is "c9".
        String cid = invite[0].split("NEARCALL:invite:")[1].split(":")[0];
        // The callee's replies go through the server in order, answered, then accept with a Base64
        // SDP body, then ice, all naming that call id.
        CallsTest.say(url, koffi, me, "NEARCALL:answered:" + cid + ":");
        CallsTest.say(url, koffi, me, "NEARCALL:accept:" + cid + ":" + CallsTest.b64("v=0\r\ns=koffi\r\n"));
        CallsTest.say(url, koffi, me, "NEARCALL:ice:" + cid + ":" + CallsTest.ice());
        // The call must reach ACTIVE and the hub must show it as in progress.
        assertTrue(waitFor(() -> NearCallManager.phase == CallPhase.ACTIVE && shown(activity, "En communication")));
        click(activity, "Raccrocher");
        // Hanging up returns the phase to IDLE at once, with no waiting.
        assertEquals(CallPhase.IDLE, NearCallManager.phase);
    }

    @Test
    public void incomingMeshCallSwitchesToNearAndPromptsDecrocherOrRefuser() throws Exception {
        BrowserActivity activity = nearTabScanning();
        Air.Remote remote = Air.join("Bzzzzzzzz|Awa");
        String awaId = UUID.randomUUID().toString();
        String me = linkAwa(activity, remote, awaId);
        // The browser is moved off the hub first, so the test can check that the call switches the
        // tab back.
        click(activity, "1");
        BrowserTest.button(BrowserTest.dialog(), DialogInterface.BUTTON_POSITIVE);
        String myId = activity.nearStore.loadProfile().userId;
        // A mesh call invite with cid c1 addressed to the app's own userId.
        send(remote, me, new JSONObject().put("t", "call").put("op", "invite").put("cid", "c1")
                .put("from", awaId).put("to", myId).put("name", "Awa Mbida"));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("baobab://near", activity.tabs.get(activity.currentTab).url);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must send a call packet with op "reject" back to the remote.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(waitFor(() -> packet(remote, "call") != null && "reject".equals(packet(remote, "call").optString("op"))));

        // The microphone permission is granted before the second invite; with it, the positive
        // button leads to an accept packet.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send(remote, me, new JSONObject().put("t", "call").put("op", "invite").put("cid", "c2")
                .put("from", awaId).put("to", myId).put("name", "Awa Mbida"));
        // The new prompt must be a different dialog from the first one and be showing.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // packet keeps the last call packet, so the accept for c2 replaces the earlier reject.
        assertTrue(waitFor(() -> "accept".equals(packet(remote, "call").optString("op"))));
        // Ends the accepted call here; tearDown also ends any call through NearCallManager.
        NearCallController.endCall();
    }
}
