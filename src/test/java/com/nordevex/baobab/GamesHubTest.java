/*
 * Drives the games hub page of the browser activity under Robolectric against a local packs server
 * that NearApiServer serves from a temporary directory. Each test calls startPacks, which stores
 * the server's address in shared preferences, then opens the hub through the address bar and
 * checks visible texts, toasts, the WebView's last loaded URL, the fullscreen flag and the pack
 * files in the game cache. Polling, idling and text collection come from NearHubTest helpers, and
 * card locates a game's row by its first TextView. tearDown stops whatever server the test left
 * running.
 */
package com.nordevex.baobab;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import app.chat.BrowserActivity;
import app.chat.GameCatalog;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.GamePacksHandler;
import server.NearApiServer;

import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The games hub's jobs (baobab://jeux), reached from the started browser activity, against the packs stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GamesHubTest {
    /**
     * Set by startPacks; a test that stops the server itself nulls this so tearDown does not stop
     * it a second time.
     */
    private HttpServer server;
    /**
     * Directory served as the pack source; a test may create and fill it before startPacks, which
     * then reuses it instead of making an empty one.
     */
    private File packs;

    @After
    public void tearDown() {
        // Null when startPacks never ran or the test already stopped the server.
        if (server != null) {
            // A zero delay stops the server at once, freeing its port before the next test.
            server.stop(0);
        }
    }

    /** Starts the packs stand-in on packs (already filled, or the two catalog packs at v1) and points the app at it. */
    private void startPacks() throws Exception {
        if (packs == null) {
            packs = Files.createTempDirectory("packs").toFile();
        }
        // Port 0 lets the system pick a free port, which the next line reads back for the URL.
        server = NearApiServer.start(0, packs);
        usePacksUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/packs");
    }

    private static void usePacksUrl(String url) {
        // commit writes synchronously, so the URL is in place before any activity is built and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE)
                .edit().putString("gamePacksUrl", url).commit();
    }

    /** Starts the browser and opens the games hub at its address. */
    private static BrowserActivity openHub() throws Exception {
        // setup drives the activity through create, start and resume before it is returned.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
        idle();
        // Typed in the address bar (a restarted browser reopens its last page).
        activity.addressBar.setText("baobab://jeux");
        // IME_ACTION_GO submits the typed address the way the keyboard's Go key would.
        activity.addressBar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        idle();
        // Returns only once the Scrabble row exists, so callers can look up rows straight away.
        waitFor(() -> texts(root(activity)).contains("Scrabble"));
        return activity;
    }

    /** The button text of a game's row (the card that shows the game's name). */
    private static void clickInRow(BrowserActivity activity, String game, String button) {
        // The button is searched only inside the matched row, so an identical label in another
        // game's row is never clicked.
        View row = card(root(activity), game);
        assertNotNull("no row " + game + " in " + texts(root(activity)), row);
        View view = NearHubTest.find(row, button);
        assertNotNull("no " + button + " in " + texts(row), view);
        view.performClick();
        idle();
    }

    /**
     * Depth-first search returning the first ViewGroup whose first child is a TextView reading
     * exactly the name, or null. For example, a row whose first child reads "Scrabble" matches,
     * but an ancestor of that row does not, because its own first child is a different view.
     */
    private static View card(View view, String name) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The group is tested before its children, so the outermost matching group wins.
            if (group.getChildCount() > 0 && group.getChildAt(0) instanceof android.widget.TextView
                    && name.equals(((android.widget.TextView) group.getChildAt(0)).getText().toString())) {
                return view;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = card(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Used as an assertion message, so a failed toast check reports what was actually shown last.
     */
    private static String toasts() {
        return "latest toast " + ShadowToast.getTextOfLatestToast();
    }

    private static boolean toasted(String text) throws Exception {
        // showedToast matches any toast shown so far, not only the latest, and the polling covers
        // installs that finish asynchronously.
        return waitFor(() -> ShadowToast.showedToast(text));
    }

    private static String loadedUrl(BrowserActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private static File packDir(BrowserActivity activity, String id) {
        // Builds the cache directory from gamesDir plus the catalog's file name for the id, as the
        // cache lays it out.
        return new File(activity.gameCache.gamesDir(), GameCatalog.fileName(GameCatalog.findById(id)));
    }

    @Test
    public void hubListsGamesWithStateAndReadyCount() throws Exception {
        startPacks();
        BrowserActivity first = openHub();
        List<String> shown = texts(root(first));
        assertTrue(shown.toString(), shown.contains("Cowry Ludo"));
        // Fresh temporary directory, so nothing is installed yet and both catalog rows read "Non
        // téléchargé", which the next line counts as 2.
        assertTrue(shown.toString(), shown.contains("0 pack(s) prêt(s) hors ligne"));
        assertEquals(shown.toString(), 2, shown.stream().filter("Non téléchargé"::equals).count());
        // Installs directly through gameCache, bypassing the hub; the first element of the result
        // is TRUE on success.
        assertTrue(first.gameCache.install("scrabble").getFirst().equals(Boolean.TRUE));
        assertTrue(first.gameCache.install("cowry-ludo").getFirst().equals(Boolean.TRUE));
        // Publishes version 2 of Scrabble while version 1 is installed, so the reopened hub must
        // report an update for that game only.
        GamePacksHandler.writePlaceholder(packs, "scrabble.zip", "Scrabble", 2);

        BrowserActivity again = openHub();
        // The update label appears only after the hub has checked the server, so it is polled for.
        assertTrue(waitFor(() -> texts(root(again)).contains("Mise à jour disponible (v2)")));
        shown = texts(root(again));
        assertTrue(shown.toString(), shown.contains("Prêt hors ligne (v1)"));
        assertTrue(shown.toString(), shown.contains("2 pack(s) prêt(s) hors ligne"));
        assertTrue(toasts(), toasted("1 pack(s) de jeux disponible(s) hors ligne"));
    }

    @Test
    public void downloadOpensOfflineInFullscreenAndFailureOpensNothing() throws Exception {
        startPacks();
        BrowserActivity activity = openHub();
        clickInRow(activity, "Scrabble", "Télécharger");
        assertTrue(toasts(), toasted("Pack Scrabble prêt hors ligne (v1)"));
        // An installed pack is loaded from this offline address, not from the packs server.
        assertTrue(waitFor(() -> "https://appassets.androidplatform.net/offline/jeu/scrabble/index.html".equals(loadedUrl(activity))));
        assertTrue(activity.fullscreen);
        assertTrue(new String(Files.readAllBytes(new File(packDir(activity, "scrabble"), "index.html").toPath()), "UTF-8")
                .contains("<h1>Scrabble</h1>"));

        // Back to the page before the game (as the WebView reports it), then again into the game and by its games link.
        android.webkit.WebView web = activity.webView;
        // Two history entries give back navigation a page to return to from the game.
        shadowOf(web).pushEntryToHistory("https://example.org/avant");
        shadowOf(web).pushEntryToHistory(loadedUrl(activity));
        activity.onBackPressed();
        // The client callback is fired by hand with the earlier page, and leaving fullscreen is
        // checked after it.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.org/avant", null);
        assertFalse(activity.fullscreen);
        assertTrue(activity.addressBar.isShown() && NearHubTest.find(root(activity), "◀").isShown());
        QrHubTest.go(activity, "baobab://jeux");
        clickInRow(activity, "Scrabble", "Ouvrir");
        assertTrue(waitFor(() -> activity.fullscreen));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BrowserTest.request("baobab://jeux"));
        idle();
        assertTrue(texts(root(activity)).contains("Tout télécharger"));
        assertTrue(activity.addressBar.isShown() && NearHubTest.find(root(activity), "◀").isShown());

        // The server is stopped and nulled for tearDown, and port 1 makes every later pack request
        // fail.
        server.stop(0);
        server = null;
        usePacksUrl("http://127.0.0.1:1/packs");
        BrowserActivity offline = openHub();
        clickInRow(offline, "Cowry Ludo", "Télécharger");
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Échec du pack Cowry Ludo : ")));
        idle();
        assertFalse(offline.fullscreen);
        assertFalse(String.valueOf(loadedUrl(offline)).contains("cowry-ludo"));
        assertTrue(texts(root(offline)).contains("Tout télécharger"));
        // A failed download leaves no pack directory behind.
        assertFalse(packDir(offline, "cowry-ludo").exists());
    }

    @Test
    public void newerPackIsInstalledWhenOpeningAndByTheUpdateButton() throws Exception {
        startPacks();
        BrowserActivity activity = openHub();
        clickInRow(activity, "Scrabble", "Télécharger");
        assertTrue(toasted("Pack Scrabble prêt hors ligne (v1)"));

        // A newer version on the server makes Ouvrir update the pack before loading it.
        GamePacksHandler.writePlaceholder(packs, "scrabble.zip", "Scrabble", 2);
        BrowserActivity hub = openHub();
        clickInRow(hub, "Scrabble", "Ouvrir");
        assertTrue(toasts(), toasted("Mise à jour pack Scrabble…"));
        assertTrue(waitFor(() -> "https://appassets.androidplatform.net/offline/jeu/scrabble/index.html".equals(loadedUrl(hub))));
        assertEquals(2, hub.gameCache.lookup("scrabble").version);
        assertTrue(new String(Files.readAllBytes(new File(packDir(hub, "scrabble"), "index.html").toPath()), "UTF-8")
                .contains("v2"));

        // Version 3 is then installed through the explicit update button instead.
        GamePacksHandler.writePlaceholder(packs, "scrabble.zip", "Scrabble", 3);
        BrowserActivity again = openHub();
        clickInRow(again, "Scrabble", "Mettre à jour");
        assertTrue(toasts(), toasted("Pack Scrabble prêt hors ligne (v3)"));
        assertTrue(waitFor(() -> texts(root(again)).contains("Prêt hors ligne (v3)")));
        assertEquals(3, again.gameCache.lookup("scrabble").version);
    }

    @Test
    public void removeDropsPackAndManifestEntry() throws Exception {
        startPacks();
        BrowserActivity activity = openHub();
        clickInRow(activity, "Scrabble", "Télécharger");
        assertTrue(toasted("Pack Scrabble prêt hors ligne (v1)"));

        BrowserActivity hub = openHub();
        clickInRow(hub, "Scrabble", "Retirer");
        assertTrue(toasts(), toasted("Pack retiré"));
        assertFalse(packDir(hub, "scrabble").exists());
        // Removal drops the manifest entry as well as the files.
        assertFalse(hub.gameCache.readManifest().getJSONObject("games").has("scrabble"));
        // The row falls back to offering a download.
        assertNotNull(NearHubTest.find(card(root(hub), "Scrabble"), "Télécharger"));
        assertTrue(texts(root(hub)).contains("0 pack(s) prêt(s) hors ligne"));
    }

    @Test
    public void downloadAllReportsOkAndFailed() throws Exception {
        packs = Files.createTempDirectory("packs").toFile();
        // Only Scrabble is written; startPacks reuses this non-empty directory, so Cowry Ludo has
        // no pack, which gives 1 ok and 1 failure.
        GamePacksHandler.writePlaceholder(packs, "scrabble.zip", "Scrabble", 1);
        startPacks();
        BrowserActivity activity = openHub();
        click(activity, "Tout télécharger");
        // Checked without polling, so this toast is expected as soon as click returns.
        assertTrue(ShadowToast.showedToast("Téléchargement…"));
        assertTrue(toasts(), toasted("Terminé : 1 ok · 1 échec"));
        assertTrue(activity.gameCache.contains("scrabble"));
        assertFalse(activity.gameCache.contains("cowry-ludo"));
        assertTrue(waitFor(() -> texts(root(activity)).contains("1 pack(s) prêt(s) hors ligne")));
    }

    @Test
    public void onlineReloadBypassesTheCache() throws Exception {
        startPacks();
        BrowserActivity activity = openHub();
        clickInRow(activity, "Cowry Ludo", "En ligne");
        // The online address carries a numeric _baobab query parameter, e.g. ?_baobab=12345.
        assertTrue(String.valueOf(loadedUrl(activity)),
                String.valueOf(loadedUrl(activity)).matches("https://studio\\.example/cowry-ludo/\\?_baobab=\\d+"));
        // LOAD_NO_CACHE makes the WebView fetch the game page fresh rather than from its cache.
        assertEquals(android.webkit.WebSettings.LOAD_NO_CACHE, activity.webView.getSettings().getCacheMode());
    }
}
