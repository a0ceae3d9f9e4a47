/*
 * Robolectric tests drive the in-app browser's settings page and what it changes: HTTPS upgrading,
 * the search engine, tracker blocking and sync through a local NearApiServer. They also check
 * offline game files served under an app-assets URL, picture-in-picture when leaving during a
 * video, and the games fullscreen mode. Navigation and resource loading are exercised by calling
 * the browser's WebViewClient directly through the WebView shadow, while settings changes are made
 * by clicking labelled views. Persistence is checked by starting a second browser, which reads the
 * same preferences.
 */
package com.nordevex.baobab;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import app.chat.BrowserActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import server.NearApiServer;

import static com.nordevex.baobab.BrowserTest.lastUrl;
import static com.nordevex.baobab.BrowserTest.menu;
import static com.nordevex.baobab.BrowserTest.request;
import static com.nordevex.baobab.BrowserTest.startBrowser;
import static com.nordevex.baobab.BrowserTest.toast;
import static com.nordevex.baobab.BrowserTest.type;
import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser's settings page, sync, tracker blocking, offline pages, fullscreen and picture-in-picture. */
@RunWith(RobolectricTestRunner.class)
public class BrowserSettingsTest {
    /**
     * Only the sync and games tests start a server; tearDown stops it when one was started.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // Resets the WebView shadow state after each test.
        ShadowWebView.reset();
    }

    /**
     * Returns what shouldInterceptRequest gives: null lets the WebView fetch the URL itself, while
     * a response means the browser answered it, either as a block or as offline content.
     */
    private static WebResourceResponse load(BrowserActivity activity, String url) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldInterceptRequest(activity.webView, request(url));
    }

    /** A link tapped on the page: true when the browser took the navigation over. */
    private static boolean follow(BrowserActivity activity, String url) {
        // shouldOverrideUrlLoading is called as if the page had navigated; true means the browser
        // handled the navigation itself.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(activity.webView, request(url));
    }

    private static String body(WebResourceResponse response) throws Exception {
        // The response stream is closed after reading; the body is decoded as UTF-8.
        try (InputStream in = response.getData()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Finds the view by its label and casts it, so the label must belong to a checkable view.
     */
    private static boolean checked(BrowserActivity activity, String label) {
        return ((CompoundButton) find(root(activity), label)).isChecked();
    }

    private static void fill(BrowserActivity activity, String hint, String value) {
        ((EditText) find(root(activity), hint)).setText(value);
    }

    /**
     * Toasts may show after background work, so the check is retried through waitFor.
     */
    private static boolean toasted(String text) throws Exception {
        return waitFor(() -> ShadowToast.showedToast(text));
    }

    @Test
    public void settingsTakeEffectAtTheNextNavigationAndSurviveARestart() {
        BrowserActivity activity = startBrowser();
        type(activity, "https://example.org/start");
        // With HTTPS-only on by default, a plain http link is taken over and loaded as https.
        assertTrue(follow(activity, "http://example.org/link"));
        assertEquals("https://example.org/link", lastUrl(activity));
        menu(activity, 12);
        assertTrue(checked(activity, "HTTPS uniquement"));
        // The ○ and ● marks show the search engine choice: after the click the same engine is
        // listed with ●.
        click(activity, "○ Google");
        assertNotNull(find(root(activity), "● Google"));
        click(activity, "HTTPS uniquement");
        click(activity, "Bloquer les traqueurs");

        type(activity, "chat noir");
        // Typed text that is not a URL becomes a search on the chosen engine, with the space
        // encoded as +.
        assertEquals("https://www.google.com/search?q=chat+noir", lastUrl(activity));
        type(activity, "http://example.org/plain");
        assertEquals("http://example.org/plain", lastUrl(activity));
        // With HTTPS-only off, the plain link is left to the WebView and not taken over.
        assertFalse(follow(activity, "http://example.org/link"));

        // A second browser reads the saved settings, so the choices survive a restart.
        BrowserActivity restarted = startBrowser();
        type(restarted, "baobab://settings");
        assertNotNull(find(root(restarted), "● Google"));
        assertFalse(checked(restarted, "HTTPS uniquement"));
        assertFalse(checked(restarted, "Bloquer les traqueurs"));
        type(restarted, "http://example.org/again");
        assertEquals("http://example.org/again", lastUrl(restarted));
    }

    @Test
    public void trackerHostsAreBlockedOnlyWhileBlockingIsOn() {
        BrowserActivity activity = startBrowser();
        type(activity, "https://news.example/article");
        // With blocking on by default, listed tracker hosts get a response from the browser, a
        // subdomain of a listed host included.
        assertNotNull(load(activity, "https://www.google-analytics.com/analytics.js"));
        assertNotNull(load(activity, "https://eu.api.segment.io/v1/t"));
        assertNull(load(activity, "https://news.example/app.js"));
        // A host that merely ends with the same letters, without a dot before them, is not
        // blocked, and neither is the page's own host.
        assertNull(load(activity, "https://notsegment.io/app.js"));

        menu(activity, 12);
        click(activity, "Bloquer les traqueurs");
        // Once blocking is turned off, the same tracker URL is left to the WebView again.
        assertNull(load(activity, "https://www.google-analytics.com/analytics.js"));
    }

    private static String getSync(String url, String token) throws Exception {
        // Reads what the server stores for a token; HttpURLConnection throws instead of returning
        // a body when the status is an error.
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/v1/browser/sync").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void syncPushesToTheServerAndPullsOnAFreshApp() throws Exception {
        // Port 0 lets the system choose a free port, read back from the server's address.
        server = NearApiServer.start(0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        BrowserActivity activity = startBrowser();
        type(activity, "https://example.org/fav");
        menu(activity, 9);
        menu(activity, 12);
        click(activity, "○ Bing");
        click(activity, "HTTPS uniquement");
        fill(activity, "URL du serveur de synchronisation", url);
        fill(activity, "Jeton", "jeton-awa");
        click(activity, "Envoyer (push)");
        // The push reports one bookmark, the page opened before the menu calls.
        assertTrue(toast(), toasted("Synchronisé : 1 favori(s)"));
        // The stored document holds the chosen engine, the HTTPS setting and the bookmark's URL.
        JSONObject stored = new JSONObject(getSync(url, "jeton-awa"));
        assertEquals("bing", stored.getString("searchEngineId"));
        assertFalse(stored.getBoolean("httpsOnly"));
        assertEquals("https://example.org/fav", stored.getJSONArray("bookmarks").getJSONObject(0).getString("url"));

        // A fresh app: nothing kept from before.
        RuntimeEnvironment.getApplication().getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        // After the preferences were cleared the new browser starts with no bookmarks.
        BrowserActivity fresh = startBrowser();
        assertTrue(fresh.bookmarks.isEmpty());
        type(fresh, "baobab://settings");
        fill(fresh, "URL du serveur de synchronisation", url);
        fill(fresh, "Jeton", "jeton-inconnu");
        click(fresh, "Récupérer (pull)");
        // An unknown token yields a 404, reported in a toast, and the engine stays at its default.
        assertTrue(toast(), toasted("Erreur synchronisation (404)"));
        assertEquals("duckduckgo", fresh.searchEngineId);

        fill(fresh, "Jeton", "jeton-awa");
        click(fresh, "Récupérer (pull)");
        // The right token brings back the bookmark, the engine choice and the HTTPS setting.
        assertTrue(toast(), toasted("Récupéré : 1 favori(s)"));
        assertEquals("https://example.org/fav", fresh.bookmarks.get(0).url);
        assertNotNull(find(root(fresh), "● Bing"));
        assertFalse(checked(fresh, "HTTPS uniquement"));
        // A further new browser reading the preferences shows that the pulled engine was also
        // saved.
        assertEquals("bing", startBrowser().searchEngineId);

        fill(fresh, "URL du serveur de synchronisation", "");
        click(fresh, "Envoyer (push)");
        // With an empty URL the push stops with a toast before any request is made.
        assertTrue(toast(), toasted("URL de synchronisation manquante"));
    }

    @Test
    public void offlineFilesAreServedWithRewrittenHtmlAndMissingOnesGet404() throws Exception {
        BrowserActivity activity = startBrowser();
        File dir = new File(activity.gameCache.gamesDir(), "jeu/awale.v2");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "index.html").toPath(), ("<html><head>"
                + "<link href=\"https://fonts.googleapis.com/css2?family=Inter\" rel=\"stylesheet\"></head><body>"
                + "<a href=\"https://studio.example/jeux/\">Jeux</a><script src=\"/jeu/awale.v2/app.js\"></script>"
                + "<img src=\"/img/logo.png\"></body></html>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.js").toPath(), "start();".getBytes(StandardCharsets.UTF_8));
        // Requests under this app-assets prefix are answered from files in the games directory.
        String base = "https://appassets.androidplatform.net/offline/";

        // A path ending in a slash is served as the directory's index.html.
        WebResourceResponse page = load(activity, base + "jeu/awale.v2/");
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // Offline responses allow any origin and forbid caching.
        assertEquals("*", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        String html = body(page);
        assertFalse(html, html.contains("fonts.googleapis.com"));
        assertTrue(html, html.contains("href=\"baobab://jeux\""));
        assertTrue(html, html.contains("src=\"app.js\""));
        // A root-absolute path is made absolute under the offline prefix, and a bridge marker is
        // inserted right after <head>.
        assertTrue(html, html.contains("src=\"" + base + "img/logo.png\""));
        assertTrue(html, html.contains("<head>\n<!-- baobab-offline-bridge -->"));

        WebResourceResponse script = load(activity, base + "jeu/awale.v2/app.js");
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("no-cache", script.getResponseHeaders().get("Cache-Control"));
        // Non-HTML files are served unchanged with a type chosen from the extension.
        assertEquals("start();", body(script));

        assertEquals(404, load(activity, base + "jeu/awale.v2/absent.js").getStatusCode());
        // An encoded ../ path climbing out of the games directory gets 404, the same as a missing
        // file.
        assertEquals(404, load(activity, base + "jeu/awale.v2/%2E%2E/%2E%2E/%2E%2E/manifest.json").getStatusCode());
    }

    @Test
    public void leavingDuringAVideoEntersPictureInPictureAndGamesFullscreenHasABackButton() throws Exception {
        ActivityController<BrowserActivity> controller =
                Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        BrowserActivity activity = controller.get();
        type(activity, "https://video.example/watch");
        // userLeaving makes the browser run a script on the page, and the callback's answer
        // decides whether to enter picture-in-picture.
        controller.userLeaving();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.getLastEvaluatedJavascript(), web.getLastEvaluatedJavascript().contains("video"));
        ValueCallback<String> page = web.getLastEvaluatedJavascriptCallback();
        // Script results come back JSON-encoded, hence the quotes: "0" keeps the normal window,
        // while "1" enters picture-in-picture.
        page.onReceiveValue("\"0\"");
        assertFalse(activity.isInPictureInPictureMode());
        page.onReceiveValue("\"1\"");
        assertTrue(activity.isInPictureInPictureMode());

        server = NearApiServer.start(0);
        // The packs list URL is pointed at the local server before the games page is opened.
        RuntimeEnvironment.getApplication().getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).edit()
                .putString("gamePacksUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/packs").commit();
        BrowserActivity games = startBrowser();
        type(games, "baobab://jeux");
        assertTrue(waitFor(() -> find(root(games), "Télécharger") != null));
        click(games, "Télécharger");
        // Downloading a game puts the browser in fullscreen, hiding the address bar and ◀ and
        // showing only the ← Jeux button.
        assertTrue(waitFor(() -> games.fullscreen));
        assertFalse(games.addressBar.isShown());
        assertFalse(find(root(games), "◀").isShown());
        assertTrue(find(root(games), "← Jeux").isShown());

        // The back button leaves fullscreen and returns the current tab to the games list.
        click(games, "← Jeux");
        assertFalse(games.fullscreen);
        assertTrue(games.addressBar.isShown());
        assertFalse(find(root(games), "← Jeux").isShown());
        assertEquals("baobab://jeux", games.tabs.get(games.currentTab).url);
        assertTrue(texts(root(games)).contains("Tout télécharger"));
    }
}
