/*
 * Exercises the browser's mail features: capturing tokens from the mail sign-in page, refreshing
 * an expired token, the inbox panel, message dialogs and replies, the unread notification, the
 * offline cache and the mail URL setting. setUp starts NearApiServer on a free port, gets a
 * MailStandIn for it and points the app's mail base URL at that server. Tests seed messages and
 * tokens through that handle, drive the browser with BrowserTest and NearHubTest helpers, and read
 * the latest Robolectric dialog. The static MailInbox.inboxState is replaced before and after each
 * test, and tearDown first waits on MailApi.executor.
 */
package com.nordevex.baobab;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.chat.BrowserActivity;
import app.chat.ChatState;
import app.chat.MailApi;
import app.chat.MailInbox;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import server.MailStandIn;
import server.NearApiServer;

import static com.nordevex.baobab.BrowserTest.button;
import static com.nordevex.baobab.BrowserTest.lastUrl;
import static com.nordevex.baobab.BrowserTest.menu;
import static com.nordevex.baobab.BrowserTest.startBrowser;
import static com.nordevex.baobab.BrowserTest.type;
import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser's mail jobs, against the mail stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /**
     * Mailbox address used for every seeded message and sign-in.
     */
    static final String AWA = "awa@afro.email";
    /**
     * Panel text expected once a refresh has been refused.
     */
    static final String SESSION = "Session Mail.Example expirée — reconnectez-vous.";

    HttpServer server;
    MailStandIn mail;

    @Before
    public void setUp() throws Exception {
        // inboxState is static, so without a fresh instance a sign-in would carry over from an
        // earlier test.
        MailInbox.inboxState = new ChatState();
        server = NearApiServer.start(0);
        mail = MailStandIn.of(server);
        // apply updates the in-memory preferences at once, so the browser started next already
        // sees the URL.
        prefs().edit().putString("baobab.mailBaseUrl", mail.baseUrl()).apply();
    }

    @After
    public void tearDown() throws Exception {
        // A refresh still queued would write the inbox state after the reset below.
        MailApi.executor.submit(() -> { }).get();
        server.stop(0);
        MailInbox.inboxState = new ChatState();
        // Clears static ShadowWebView state shared between tests.
        ShadowWebView.reset();
    }

    static SharedPreferences prefs() {
        // The "baobab" preferences file holds the mail URL and both tokens.
        return RuntimeEnvironment.getApplication().getSharedPreferences("baobab", Context.MODE_PRIVATE);
    }

    static JSONObject person(String name, String email) throws Exception {
        return new JSONObject().put("name", name).put("email", email);
    }

    /** Koffi's unread quote with an attachment, then Bola's read note. */
    void fillMailbox() throws Exception {
        // The first message has no isRead, so it counts as unread, and its 12800-byte attachment
        // is later shown as 12,5 Ko (12800 / 1024 = 12.5).
        mail.addMessage(AWA, new JSONObject().put("subject", "Devis").put("from", person("Koffi Mensah", "koffi@afro.email"))
                .put("to", new JSONArray().put(person("Awa", AWA))).put("cc", new JSONArray().put("bola@afro.email"))
                .put("bodyText", "Bonjour Awa,\nvoici le devis.").put("summary", "Bonjour Awa, voici le devis.")
                .put("attachments", new JSONArray().put(new JSONObject().put("filename", "devis.pdf").put("size", 12800))));
        // The second message is read and has only an HTML body, whose text is expected to end with
        // "À demain" once the tags are dropped.
        mail.addMessage(AWA, new JSONObject().put("subject", "Réunion").put("from", "bola@afro.email").put("isRead", true)
                .put("bodyHtml", "<p>À <b>demain</b></p>"));
    }

    void storeTokens(String[] pair) {
        // pair[0] is the access token and pair[1] the refresh token, in the order signIn returns
        // them.
        prefs().edit().putString("baobab.afroAccessToken", pair[0]).putString("baobab.afroRefreshToken", pair[1]).apply();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    static boolean panelShows(String text) throws Exception {
        return waitFor(() -> dialogTexts().contains(text));
    }

    static Notification notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 4401 is the id the unread notification is posted under; the result is null once it is
        // cancelled.
        return shadowOf(nm).getNotification(4401);
    }

    /** Taps the inbox row that starts with {@code start}, then waits for the message dialog. */
    static AlertDialog openRow(String start) throws Exception {
        // The current panel is kept so the wait below can tell when a new dialog has opened on top
        // of it.
        Dialog panel = dialog();
        View row = null;
        // When several rows share the prefix, the last one wins; the row view is then found by its
        // full text.
        for (String t : dialogTexts()) {
            if (t.startsWith(start)) {
                row = find(panel.getWindow().getDecorView(), t);
            }
        }
        assertNotNull(start + " in " + dialogTexts(), row);
        row.performClick();
        assertTrue(waitFor(() -> dialog() != panel));
        return (AlertDialog) dialog();
    }

    static void tap(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /** The compose and mailbox pages as the browser loads them (HTTPS only is on by default). */
    String site() {
        // baseUrl is plain http, but the browser loads it over https, so expected URLs use https.
        return mail.baseUrl().replace("http://", "https://");
    }

    static String query(String url, String key) {
        return Uri.parse(url).getQueryParameter(key);
    }

    @Test
    public void signInOnTheMailPageCapturesTheTokensAndRefreshesAnExpiredOne() throws Exception {
        fillMailbox();
        // The -60 lifetime gives a token already past its expiry, which should cause exactly one
        // refresh after capture.
        String[] pair = mail.signIn(AWA, -60);
        BrowserActivity activity = startBrowser();
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        type(activity, mail.baseUrl() + "/login");
        ShadowWebView web = shadowOf(activity.webView);
        // Loading the login page on the mail host must evaluate a script that reads localStorage.
        assertTrue(web.getLastEvaluatedJavascript().contains("localStorage"));

        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        // evaluateJavascript hands back its result JSON-encoded, so the token object is passed as
        // a quoted JSON string.
        callback.onReceiveValue(JSONObject.quote(new JSONObject().put("token", pair[0]).put("refresh", pair[1]).toString()));
        assertTrue(waitFor(() -> MailInbox.inboxState.signedIn));
        assertEquals(AWA, MailInbox.inboxState.emailHint);
        assertEquals(1, mail.refreshCalls);
        assertEquals(0, mail.refusedCalls);
        String access = prefs().getString("baobab.afroAccessToken", "");
        // The stored tokens differ from the captured ones because the expired pair was refreshed;
        // the new access token has three dot-separated parts.
        assertNotEquals(pair[0], access);
        assertTrue(access.split("\\.").length == 3);
        assertNotEquals(pair[1], prefs().getString("baobab.afroRefreshToken", ""));
    }

    @Test
    public void aRefusedRefreshEndsTheSession() throws Exception {
        fillMailbox();
        storeTokens(mail.signIn(AWA, -60));
        // Signing out server-side makes every later refresh of this pair refused.
        mail.signOut(AWA);
        BrowserActivity activity = startBrowser();
        // Menu entry 2 opens the inbox panel.
        menu(activity, 2);
        assertTrue(panelShows(SESSION));
        assertTrue(dialogTexts().contains("Non connecté — ouvrez Afro.Email et connectez-vous."));
        assertFalse(MailInbox.inboxState.signedIn);
        // One refresh before the call, one after its refusal, then the retry is refused too.
        assertEquals(2, mail.refreshCalls);
        assertEquals(2, mail.refusedCalls);
    }

    @Test
    public void tokensAreAskedOnlyOnTheMailSiteAndShortOnesAreDropped() throws Exception {
        BrowserActivity activity = startBrowser();
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        type(activity, "https://example.org/login");
        // On any other host no script callback is registered, so no tokens are asked for.
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());

        type(activity, mail.baseUrl() + "/login");
        // A 20-character access token is too short and is dropped, so nothing is stored.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(JSONObject.quote("{\"token\":\"12345678901234567890\",\"refresh\":\"r\"}"));
        idle();
        assertNull(prefs().getString("baobab.afroAccessToken", null));
    }

    @Test
    public void inboxPanelFromTheMenuAndTheTileListsTheMail() throws Exception {
        BrowserActivity activity = startBrowser();
        menu(activity, 2);
        assertTrue(dialogTexts().contains("Non connecté — ouvrez Afro.Email et connectez-vous."));
        dialog().dismiss();

        fillMailbox();
        storeTokens(mail.signIn(AWA, 3600));
        click(activity, "Messagerie\nBoîte Nimbus Mail");
        assertTrue(panelShows("1 non lu"));
        List<String> shown = dialogTexts();
        assertTrue(shown.toString(), shown.contains(AWA));
        // An unread row has a bullet, the sender with a paperclip for attachments, then subject
        // and summary on separate lines.
        assertTrue(shown.toString(), shown.contains(
                "● Koffi Mensah <koffi@afro.email> 📎\nDevis\nBonjour Awa, voici le devis."));
        // A read row has no bullet, and its empty summary leaves a trailing line break.
        assertTrue(shown.toString(), shown.contains("bola@afro.email\nRéunion\n"));

        // Added server-side, this message appears only after Actualiser, which also raises the
        // count to 2.
        mail.addMessage(AWA, new JSONObject().put("subject", "Relance").put("from", "tara@afro.email").put("bodyText", "Vu ?"));
        tap(dialog(), "Actualiser");
        assertTrue(panelShows("2 non lus"));
        assertTrue(waitFor(() -> "Messagerie actualisée".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialogTexts().contains("● tara@afro.email\nRelance\nVu ?"));
    }

    @Test
    public void openingAMailShowsItAndRepliesAddressTheSender() throws Exception {
        fillMailbox();
        // 1000 lines of 6 characters make 6000 characters, more than the 3500 the reply body is
        // cut to.
        String longBody = "ligne\n".repeat(1000);
        mail.addMessage(AWA, new JSONObject().put("subject", "RE: Long").put("from", person("Bola", "bola@afro.email"))
                .put("cc", new JSONArray().put(person("Koffi", "koffi@afro.email")).put("tara@afro.email"))
                .put("bodyText", longBody));
        storeTokens(mail.signIn(AWA, 3600));
        BrowserActivity activity = startBrowser();
        menu(activity, 2);
        assertTrue(panelShows("2 non lus"));

        AlertDialog message = openRow("● Koffi Mensah");
        TextView body = message.findViewById(android.R.id.message);
        assertEquals("De : Koffi Mensah <koffi@afro.email>\nÀ : Awa <awa@afro.email>\nCc : bola@afro.email\n\n"
                + "Bonjour Awa,\nvoici le devis.\n📎 devis.pdf (12,5 Ko)", body.getText().toString());
        // The positive button replies to the sender only, so the original cc list is dropped and
        // "Re: " is prefixed.
        button(message, DialogInterface.BUTTON_POSITIVE);
        String url = lastUrl(activity);
        assertTrue(url, url.startsWith(site() + "/compose?"));
        assertEquals("Koffi Mensah <koffi@afro.email>", query(url, "to"));
        assertNull(query(url, "cc"));
        assertEquals("Re: Devis", query(url, "subject"));
        assertEquals("\n\nKoffi Mensah <koffi@afro.email> a écrit :\n> Bonjour Awa,\n> voici le devis.", query(url, "body"));

        menu(activity, 2);
        // Opening the first message marked it read, leaving 1 of the 2 unread.
        assertTrue(panelShows("1 non lu"));
        AlertDialog html = openRow("bola@afro.email\nRéunion");
        assertTrue(((TextView) html.findViewById(android.R.id.message)).getText().toString().endsWith("\n\nÀ demain"));
        html.dismiss();

        menu(activity, 2);
        assertTrue(panelShows("1 non lu"));
        // The neutral button replies to all: the cc list is carried over, and a subject already
        // starting with "RE: " is not prefixed again.
        button(openRow("● Bola"), DialogInterface.BUTTON_NEUTRAL);
        url = lastUrl(activity);
        assertEquals("Bola <bola@afro.email>", query(url, "to"));
        assertEquals("Koffi <koffi@afro.email>, tara@afro.email", query(url, "cc"));
        assertEquals("RE: Long", query(url, "subject"));
        assertEquals(3500, query(url, "body").length());
        assertTrue(query(url, "body").startsWith("\n\nBola <bola@afro.email> a écrit :\n> ligne\n> ligne"));
    }

    @Test
    public void unreadMailIsNotifiedAndTheNotificationOpensTheInbox() throws Exception {
        mail.addMessage(AWA, new JSONObject().put("subject", "Devis").put("from", "koffi@afro.email").put("bodyText", "Voici."));
        storeTokens(mail.signIn(AWA, 3600));
        BrowserActivity activity = startBrowser();
        menu(activity, 2);
        assertTrue(panelShows("1 non lu"));
        Notification n = notification();
        assertNotNull(n);
        // The notification text matches the panel's unread count.
        assertEquals("1 non lu", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        dialog().dismiss();

        PendingIntent tap = n.contentIntent;
        // The saved intent targets BrowserActivity, and a new activity built from it must open the
        // inbox panel.
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        idle();
        assertTrue(dialog().isShowing());
        assertTrue(dialogTexts().contains("Afro.Email"));
        Dialog panel = dialog();
        assertTrue(panelShows("1 non lu"));

        openRow("● koffi@afro.email").dismiss();
        tap(panel, "Actualiser");
        // After the only unread message is read and the inbox refreshed, the count is 0 and the
        // notification is cancelled.
        assertTrue(waitFor(() -> texts(panel.getWindow().getDecorView()).contains("0 non lu")));
        assertNull(notification());
    }

    @Test
    public void offlineAfterARestartShowsTheCachedInbox() throws Exception {
        fillMailbox();
        storeTokens(mail.signIn(AWA, 3600));
        menu(startBrowser(), 2);
        assertTrue(panelShows("1 non lu"));
        dialog().dismiss();

        // Waits on the executor before resetting the inbox state, as tearDown does.
        MailApi.executor.submit(() -> { }).get();
        MailInbox.inboxState = new ChatState();
        // Port 1 makes the next load fail, so the panel must fall back on the inbox cached by the
        // first run.
        prefs().edit().putString("baobab.mailBaseUrl", "http://127.0.0.1:1/mail").apply();
        menu(startBrowser(), 2);
        assertTrue(panelShows("Hors ligne — boîte en cache locale."));
        assertTrue(dialogTexts().contains("1 non lu"));
        assertTrue(dialogTexts().contains("● Koffi Mensah <koffi@afro.email> 📎\nDevis\nBonjour Awa, voici le devis."));
    }

    @Test
    public void mailUrlSettingPointsTheMailLinksAtTheServer() throws Exception {
        // Cleared so the URL field shows its default address, which is how the next lines find it.
        prefs().edit().clear().apply();
        BrowserActivity activity = startBrowser();
        // Menu entry 12 shows the mail URL setting, and entry 3 opens the mailbox page.
        menu(activity, 12);
        EditText field = (EditText) find(root(activity), "https://mail.example");
        // The trailing slash is entered on purpose; the expected mailbox URL has no double slash,
        // so it must not be kept.
        field.setText(mail.baseUrl() + "/");
        click(activity, "Sauver URL messagerie");
        menu(activity, 3);
        assertEquals(site() + "/mailbox", lastUrl(activity));
    }
}
