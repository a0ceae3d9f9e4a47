/*
 * Checks the notifications raised for cloud messages, incoming calls and nearby friends, and
 * NearBackgroundService, which raises them while the activity is stopped. Tests post messages to a
 * local NearApiServer as another user and advance Robolectric's main looper so the polls run. They
 * then read notifications by id from the shadow NotificationManager and deliver their content
 * intents back to NearActivity. Remote phones made with Air.join reach the device over Air to play
 * nearby friends. tearDown destroys the service, stops the server and resets the static call, Air
 * and chat state.
 */
package com.nordevex.baobab;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;
import app.chat.CallPhase;
import app.chat.ChatActivity;
import app.chat.NearCallManager;
import com.google.android.gms.nearby.connection.Air;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import server.NearApiServer;

import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Message and call notifications, and the background notifications service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    private HttpServer server;
    /**
     * Built once, the first time runStartedService is called, and reused for later start commands
     * in the same test.
     */
    private ServiceController<NearBackgroundService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
        // Air and NearCallManager are used through static members, so they are reset here so that
        // one test's calls and remote phones do not reach the next test.
        Air.reset();
        NearCallManager.endCall(false);
        ChatActivity.currentPeerId = null;
        ChatActivity.currentPeerName = null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing, so
        // assertions report a clear mismatch.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static Intent tap(Notification n) {
        // The saved intent is the one that tapping the notification would send.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private ActivityController<NearActivity> startWithServer() throws Exception {
        server = NearApiServer.start(0);
        // Written before the activity is built, so its first cloud calls already go to this test's
        // server.
        app().getSharedPreferences("baobab_near", Context.MODE_PRIVATE).edit()
                .putString("nearApiUrl", "http://127.0.0.1:" + server.getAddress().getPort()).apply();
        ActivityController<NearActivity> controller = Robolectric.buildActivity(NearActivity.class, new Intent()).setup();
        idle();
        return controller;
    }

    /** Another user sends a cloud message to this device through the stand-in server. */
    private void sendFrom(String fromId, String name, String toId, String text) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort()
                + "/v1/messages").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // The device token is "token-" followed by the sender's id, and the JSON body names
        // sender, recipient, text and kind.
        c.setRequestProperty("X-Near-Device-Token", "token-" + fromId);
        try (OutputStream out = c.getOutputStream()) {
            out.write(new JSONObject().put("id", UUID.randomUUID().toString()).put("fromId", fromId)
                    .put("fromName", name).put("toId", toId).put("text", text).put("kind", "text")
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Runs the background service from the intent that the app started. */
    private void runStartedService() {
        // Consumes the next started-service intent, so each call matches one start made by the
        // app.
        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull("service not started", started);
        assertEquals(NearBackgroundService.class.getName(), started.getComponent().getClassName());
        // Reusing the controller means a second call only sends another start command to the same
        // service instance.
        if (service == null) {
            service = Robolectric.buildService(NearBackgroundService.class, started).create();
        }
        service.startCommand(0, 1);
    }

    @Test
    public void messageNotificationOpensTheConversationAndIsCleared() throws Exception {
        ActivityController<NearActivity> controller = startWithServer();
        NearActivity activity = controller.get();
        String me = activity.nearStore.loadProfile().userId;
        String awa = UUID.randomUUID().toString();
        sendFrom(awa, "Awa", me, "Tu passes ce soir ?");

        // Advances 31 s of virtual time so the delayed message pull runs before waitFor begins
        // polling.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(waitFor(() -> notifications().getNotification(7101) != null));
        Notification n = notifications().getNotification(7101);
        assertTrue(text(n, Notification.EXTRA_TEXT), text(n, Notification.EXTRA_TEXT).contains("Awa: Tu passes ce soir ?"));
        // The sub text counts unread messages, here a single one.
        assertEquals("1 message non lu", text(n, Notification.EXTRA_SUB_TEXT));

        Intent open = tap(n);
        assertEquals(NearActivity.class.getName(), open.getComponent().getClassName());
        // Sends the tap's intent to the running activity as a new intent. It must open the chat
        // with Awa and cancel both message notifications.
        controller.newIntent(open);
        idle();
        assertEquals(awa, ChatActivity.currentPeerId);
        assertTrue(texts(root(activity)).contains("Tu passes ce soir ?"));
        assertNull(notifications().getNotification(7101));
        assertNull(notifications().getNotification(7102));

        // Back on the hub, a new sender's message that the slow sync (45 s) brings before the next fast pull:
        // notified, and on the hub.
        click(activity, "\u2190");
        sendFrom(UUID.randomUUID().toString(), "Binta", me, "Je passe demain");
        // Only 12 s are advanced here, so the notification has to come from the sync that runs
        // while the hub is shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(waitFor(() -> notifications().getNotification(7101) != null
                && text(notifications().getNotification(7101), Notification.EXTRA_TEXT).contains("Binta: Je passe demain")));
        assertTrue(texts(root(activity)).contains("Binta"));
    }

    @Test
    public void callNotificationInBackgroundOpensThePromptAndRefusingClearsIt() throws Exception {
        // Background notifications are turned on with a 15 minute interval before the start, so
        // the app starts the background service that runStartedService then runs.
        app().getSharedPreferences("baobab_near_background", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true).putLong("interval_min", 15L).apply();
        ActivityController<NearActivity> controller = startWithServer();
        NearActivity activity = controller.get();
        String me = activity.nearStore.loadProfile().userId;
        String awa = UUID.randomUUID().toString();
        activity.nearStore.upsertFriend(new app.chat.NearFriend(awa, "Awa", null, null, 0L, null, null, 124, null));
        // The activity is stopped, so the incoming call has to be handled by the service and not
        // the foreground screen.
        controller.pause().stop();
        sendFrom(awa, "Awa", me, NearCallManager.buildSignal("invite", "c1",
                "b64." + Base64.encodeToString("v=0 offer".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

        runStartedService();
        assertTrue(waitFor(() -> notifications().getNotification(7103) != null));
        Notification n = notifications().getNotification(7103);
        assertEquals("Appel Near", text(n, Notification.EXTRA_TITLE));
        assertEquals("Awa vous appelle", text(n, Notification.EXTRA_TEXT));

        // Restart, new intent, then resume is the lifecycle order in which a stopped activity
        // receives a notification tap.
        controller.restart();
        controller.newIntent(tap(n));
        controller.resume();
        idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(texts(prompt.getWindow().getDecorView()).contains("Appel Near"));
        ((AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(CallPhase.IDLE, NearCallManager.phase);
        assertNull(notifications().getNotification(7103));
    }

    @Test
    public void backgroundSettingStartsServiceWhichNotifiesMessagesAndNearbyFriendsOncePerInterval() throws Exception {
        ActivityController<NearActivity> controller = startWithServer();
        NearActivity activity = controller.get();
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.NEARBY_WIFI_DEVICES, android.Manifest.permission.ACCESS_FINE_LOCATION);
        String me = activity.nearStore.loadProfile().userId;
        click(activity, "Notifications fond : désactivé");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(choice.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("Désactivé", "15 mn", "30 mn", "1 h")));
        // Position 1 is "15 mn" in the list order asserted above.
        choice.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Notifications fond : 15 mn", ShadowToast.getTextOfLatestToast());
        // The activity is destroyed, so only the service can raise the message notification that
        // follows.
        controller.pause().stop().destroy();

        String awa = UUID.randomUUID().toString();
        sendFrom(awa, "Awa", me, "Je suis en route");
        runStartedService();
        assertTrue(waitFor(() -> notifications().getNotification(7101) != null));
        assertTrue(text(notifications().getNotification(7101), Notification.EXTRA_TEXT).contains("Awa: Je suis en route"));

        // A friend comes into range during the window: notified when it ends.
        Air.Remote awaPhone = Air.join("B" + awa.substring(0, 8) + "|Awa");
        nearby(awaPhone, awa, "Awa");
        // 61 s of virtual time carries the looper past the end of the window, when the nearby
        // notification is raised.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Notification near = notifications().getNotification(7105);
        assertNotNull(near);
        assertEquals("Awa est à proximité", text(near, Notification.EXTRA_TEXT));
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // NearActivity restarts the enabled service: a new window at once, where Awa is still near
        // and Binta arrives; only Binta is notified within the interval.
        Robolectric.buildActivity(NearActivity.class, new Intent()).setup();
        idle();
        runStartedService();
        String binta = UUID.randomUUID().toString();
        Air.Remote bintaPhone = Air.join("B" + binta.substring(0, 8) + "|Binta");
        nearby(bintaPhone, binta, "Binta");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        near = notifications().getNotification(7105);
        assertNotNull(near);
        assertEquals("Binta est à proximité", text(near, Notification.EXTRA_TEXT));

        NearActivity again = Robolectric.buildActivity(NearActivity.class, new Intent()).setup().get();
        idle();
        click(again, "Notifications fond : 15 mn");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Notifications fond désactivées", ShadowToast.getTextOfLatestToast());
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(NearBackgroundService.class.getName(), stopped.getComponent().getClassName());
    }

    /** The remote phone finds this device on the air, links to it and says hello. */
    private static void nearby(Air.Remote phone, String userId, String name) throws Exception {
        // The phone discovers under the app's service id. Either side may already have linked, so
        // it connects itself only when nothing is connected yet.
        phone.discover("com.nordevex.baobab.near");
        assertTrue(waitFor(() -> !phone.found().isEmpty() || !phone.connected().isEmpty()));
        if (phone.connected().isEmpty()) {
            phone.connect(phone.found().keySet().iterator().next());
        }
        assertTrue(waitFor(() -> !phone.connected().isEmpty()));
        // The hello message carries the remote user's id, name and a mesh flag, which lets the
        // device recognise a friend.
        phone.sendBytes(phone.connected().iterator().next(), new JSONObject().put("t", "hello")
                .put("userId", userId).put("name", name).put("mesh", 1).toString().getBytes(StandardCharsets.UTF_8));
        idle();
    }
}
