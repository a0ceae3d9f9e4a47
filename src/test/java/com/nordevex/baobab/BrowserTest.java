/*
 * Drives BrowserActivity under Robolectric through its visible controls and checks the results on
 * the activity's public fields and on the shadows of its WebView, dialogs and toasts. Each test
 * starts the activity with startBrowser and then uses small helpers. type fills the address bar
 * and fires Go, menu opens the "⋮" dialog and taps a row by position, and items, pick and button
 * read or operate the latest AlertDialog. Every helper that acts ends with idle, so posted work
 * has run before the next assertion. The shadow WebView's static state is reset after each test.
 */
package com.nordevex.baobab;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.chat.BrowserActivity;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser's jobs, reached from the started BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @After
    public void tearDown() {
        // Clears ShadowWebView's static state so that one test's WebView records do not carry into
        // the next test.
        ShadowWebView.reset();
    }

    static BrowserActivity startBrowser() {
        // setup() runs the activity through create, start and resume with an ACTION_MAIN intent.
        // Tests that call startBrowser a second time get a fresh activity, which reads only what
        // the first one persisted.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        idle();
        return activity;
    }

    static void type(BrowserActivity activity, String text) {
        activity.addressBar.setText(text);
        // setText alone loads nothing; the load is triggered by the editor action, as a keyboard
        // Go press would trigger it.
        activity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    static String lastUrl(BrowserActivity activity) {
        // This is the URL last handed to loadUrl, so it shows what the activity asked to load;
        // Robolectric performs no real navigation.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static AlertDialog dialog() {
        // The cast assumes the newest dialog is an androidx AlertDialog; any other dialog type
        // throws ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into its text. Rows that carry a title and a
            // URL come out as "title\nurl", which is how the tests compare them.
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    static void pick(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // performItemClick needs a row view, so the adapter builds one for that position, and the
        // position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void button(AlertDialog dialog, int which) {
        // which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        dialog.getButton(which).performClick();
        idle();
    }

    /** Opens the "⋮" menu and taps its item at position. */
    static void menu(BrowserActivity activity, int position) {
        click(activity, "⋮");
        // Fixing the count at 13 makes an added or removed entry fail here, instead of silently
        // shifting the positions 0 to 12 that the tests tap.
        assertEquals(13, items(dialog()).size());
        pick(dialog(), position);
    }

    static String toast() {
        // If the shadow returns null because no toast was shown, String.valueOf yields "null", so
        // assertions still compare plain strings.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startShowsHomeWithAppTilesAndBookmarks() {
        BrowserActivity activity = startBrowser();
        // The first tab opens on the internal hub page rather than on a web URL.
        assertEquals("baobab://newtab", activity.tabs.get(activity.currentTab).url);
        List<String> shown = texts(root(activity));
        for (String expected : new String[]{"Baobab", "Baobab Near\nChat proche (BT) + amis + distant",
                "Tara Money\nPaiements WhatsApp, Dikalo, Orange & MTN", "Favoris", "Aucun favori"}) {
            assertTrue(expected + " in " + shown, shown.contains(expected));
        }
        // On the hub, the hub scroll view is shown and the WebView is hidden.
        assertTrue(activity.hubScroll.getVisibility() == View.VISIBLE);
        assertFalse(activity.isWebViewShowing());

        // Each page is opened and then bookmarked with menu row 9. Row 0 then returns to the hub,
        // where both bookmarks are listed as "Nouvel onglet\n<url>" because no title was ever
        // received for them.
        for (String page : new String[]{"https://example.org/un", "https://example.org/deux"}) {
            type(activity, page);
            menu(activity, 9);
        }
        menu(activity, 0);
        for (String label : new String[]{"Favoris", "Nouvel onglet\nhttps://example.org/un", "Nouvel onglet\nhttps://example.org/deux"}) {
            // The heading and both bookmark rows must be drawn in a colour that QrHubTest.dark
            // accepts.
            assertTrue(label, QrHubTest.dark(((TextView) find(root(activity), label)).getCurrentTextColor()));
        }
    }

    @Test
    public void addressBarLoadsSearchesUpgradesAndShowsTitleAndProgress() {
        BrowserActivity activity = startBrowser();
        type(activity, "https://example.org/page");
        assertTrue(activity.isWebViewShowing());
        assertEquals("https://example.org/page", lastUrl(activity));

        type(activity, "chat noir");
        // Input containing a space is treated as a search, and the space becomes "+" in the query.
        assertEquals("https://duckduckgo.com/?q=chat+noir", lastUrl(activity));

        type(activity, "http://example.org/plain");
        // A plain http URL is loaded with its scheme changed to https.
        assertEquals("https://example.org/plain", lastUrl(activity));

        type(activity, "example.net");
        assertEquals("https://example.net", lastUrl(activity));

        // Empty input returns to the hub, with the WebView hidden.
        type(activity, "");
        assertFalse(activity.isWebViewShowing());
        assertTrue(texts(root(activity)).contains("Aucun favori"));

        type(activity, "https://example.org/titled");
        WebView web = activity.webView;
        // Robolectric loads nothing, so the test calls the chrome client's callbacks itself. At 40
        // the progress bar is shown and set to 40, and at 100 it is hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        assertEquals(40, activity.progress.getProgress());
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Page titrée");
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.progress.getVisibility());
        // "1" is the tab-count button; it opens the tab list, where the received title now stands
        // above the URL.
        click(activity, "1");
        assertTrue(items(dialog()).contains("Page titrée\nhttps://example.org/titled"));
    }

    @Test
    public void backAndReload() {
        BrowserActivity activity = startBrowser();
        type(activity, "https://example.org/a");
        type(activity, "https://example.org/b");
        ShadowWebView web = shadowOf(activity.webView);
        // Giving the shadow two history entries lets back and forward reach goBack and goForward,
        // each counted once.
        web.pushEntryToHistory("https://example.org/a");
        web.pushEntryToHistory("https://example.org/b");
        click(activity, "◀");
        assertEquals(1, web.getGoBackInvocations());
        click(activity, "▶");
        assertEquals(1, web.getGoForwardInvocations());

        click(activity, "⟳");
        assertEquals(1, web.getReloadInvocations());
        // While the progress bar is visible, a second ⟳ tap does not call reload again, so the
        // count stays at 1.
        activity.progress.setVisibility(View.VISIBLE);
        click(activity, "⟳");
        assertEquals(1, web.getReloadInvocations());

        // With no page behind, back goes home; reload on a hub page redraws it.
        web.setCanGoBack(false);
        click(activity, "◀");
        assertEquals("baobab://newtab", activity.tabs.get(activity.currentTab).url);
        assertTrue(texts(root(activity)).contains("Aucun favori"));
        // The hub is emptied first, so the next assertion shows that ⟳ rebuilt it rather than
        // leaving the old views in place.
        activity.hubContent.removeAllViews();
        click(activity, "⟳");
        assertTrue(texts(root(activity)).contains("Aucun favori"));
    }

    @Test
    public void tabsAddPrivateSwitchCloseAndSurviveRestart() {
        BrowserActivity activity = startBrowser();
        type(activity, "https://example.org/one");
        click(activity, "1");
        // The positive button of the tab list adds a normal tab. It opens on the hub, and the
        // count button changes to "2".
        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(find(root(activity), "2"));
        assertFalse(activity.isWebViewShowing());
        type(activity, "https://example.org/two");

        click(activity, "2");
        // The neutral button adds a private tab, listed third as "Nouvel onglet [Privé]" on the
        // hub page.
        button(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(find(root(activity), "3"));
        click(activity, "3");
        List<String> listed = items(dialog());
        assertEquals(3, listed.size());
        assertEquals("Nouvel onglet [Privé]\nbaobab://newtab", listed.get(2));

        // Picking row 0 switches to the first tab and loads its URL again.
        pick(dialog(), 0);
        assertEquals("https://example.org/one", lastUrl(activity));
        click(activity, "3");
        // The negative button closes the current private tab. The count drops to 2, and the tab
        // with the second page becomes current.
        button(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(find(root(activity), "2"));
        assertEquals("https://example.org/two", activity.tabs.get(activity.currentTab).url);

        // The restarted activity comes back with a single tab, holding the URL of the tab that was
        // current, and loads that URL.
        BrowserActivity restarted = startBrowser();
        assertEquals(1, restarted.tabs.size());
        assertEquals("https://example.org/two", restarted.tabs.get(0).url);
        assertEquals("https://example.org/two", lastUrl(restarted));
    }

    @Test
    public void menuItemsOpenTheirPages() {
        BrowserActivity activity = startBrowser();
        // Menu positions as these tests use them: 1, 3 and 4 open mail pages, 0 is the hub, 2
        // opens a dialog, 5 the Near hub, 6 games, 7 find, 8 library, 9 bookmark toggle, 10
        // private tab, 11 clear data and 12 the settings page.
        menu(activity, 1);
        assertEquals("https://mail.example", lastUrl(activity));
        menu(activity, 3);
        assertEquals("https://mail.example/mailbox", lastUrl(activity));
        menu(activity, 4);
        assertEquals("https://mail.example/campaigns", lastUrl(activity));
        menu(activity, 0);
        assertTrue(texts(root(activity)).contains("Aucun favori"));
        menu(activity, 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        menu(activity, 5);
        assertEquals("baobab://near", activity.tabs.get(activity.currentTab).url);
        assertTrue(texts(root(activity)).toString(), texts(root(activity)).contains("Baobab Near"));
        menu(activity, 6);
        assertTrue(texts(root(activity)).contains("Jeux"));
        menu(activity, 12);
        assertTrue(texts(root(activity)).contains("HTTPS uniquement"));
        menu(activity, 10);
        // Row 10 opens a new private tab and makes it current, so the count button reads "2".
        assertTrue(activity.tabs.get(activity.currentTab).isPrivate);
        assertNotNull(find(root(activity), "2"));
    }

    @Test
    public void findInPageOnWebPagesOnly() {
        BrowserActivity activity = startBrowser();
        menu(activity, 7);
        // Find is refused on the hub page: a toast is shown and the find bar stays hidden.
        assertEquals("La recherche n'est possible que sur une page web", toast());
        assertEquals(View.GONE, activity.findBar.getVisibility());

        type(activity, "https://example.org/doc");
        menu(activity, 7);
        assertEquals(View.VISIBLE, activity.findBar.getVisibility());
        activity.findInput.setText("baobab");
        // Two "Suivant" taps keep the bar open; only "✕" hides it again.
        click(activity, "Suivant");
        click(activity, "Suivant");
        assertEquals(View.VISIBLE, activity.findBar.getVisibility());
        click(activity, "✕");
        assertEquals(View.GONE, activity.findBar.getVisibility());
    }

    @Test
    public void bookmarksLibraryAndHistory() {
        BrowserActivity activity = startBrowser();
        menu(activity, 9);
        // Bookmarking is refused on the hub page and reported in a toast.
        assertEquals("Ouvrez une page web pour favoriser", toast());

        type(activity, "https://example.org/fav");
        menu(activity, 9);
        assertEquals("Favori ajouté", toast());
        type(activity, "https://example.org/other");
        menu(activity, 0);
        assertTrue(texts(root(activity)).contains("Nouvel onglet\nhttps://example.org/fav"));

        menu(activity, 8);
        // Library rows run in this order: the bookmark header with its count, the bookmarks, the
        // history header with its count, then history entries, newest first. A page with no title
        // received shows its URL as the title.
        List<String> rows = items(dialog());
        assertEquals("★ Favoris (1)", rows.get(0));
        assertEquals("Nouvel onglet\nhttps://example.org/fav", rows.get(1));
        assertEquals("— Historique (2) —", rows.get(2));
        assertEquals("https://example.org/other\nhttps://example.org/other", rows.get(3));
        pick(dialog(), 1);
        assertEquals("https://example.org/fav", lastUrl(activity));
        // Row 9 on a page that is already bookmarked removes the bookmark, which empties the list.
        menu(activity, 9);
        assertEquals("Favori retiré", toast());
        assertTrue(activity.bookmarks.isEmpty());

        // A link followed inside the page: its row shows its URL, then its title once received.
        WebView web = activity.webView;
        // onPageStarted alone adds a history entry at index 0, titled with its URL until
        // onReceivedTitle replaces that title.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.org/suite", null);
        assertEquals("https://example.org/suite", activity.history.get(0).title);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "La suite");
        menu(activity, 8);
        // With no bookmarks left, index 2 is the newest history row.
        assertEquals("La suite\nhttps://example.org/suite", items(dialog()).get(2));
        dialog().dismiss();

        menu(activity, 10);
        type(activity, "https://example.org/secret");
        // The page opened in the private tab is not recorded, so history holds three pages: fav,
        // other and suite.
        assertEquals(3, activity.history.size());
        menu(activity, 8);
        button(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Historique effacé", toast());
        // A new activity also starts with empty history, which shows that the clearing was
        // persisted.
        assertTrue(startBrowser().history.isEmpty());
    }

    @Test
    public void clearDataShowsSizesAndTotalThenClears() {
        BrowserActivity activity = startBrowser();
        type(activity, "https://example.org/visited");
        menu(activity, 11);
        View box = dialog().getWindow().getDecorView();
        List<String> shown = texts(box);
        // The expected label is built with the activity's own formatSize, so the test follows
        // whatever unit format it uses.
        String historyRow = "Historique (" + BrowserActivity.formatSize(activity.historySize()) + ")";
        assertTrue(historyRow + " in " + shown, shown.contains(historyRow));
        for (String label : new String[]{"Cookies (", "Cache (", "Données des sites ("}) {
            assertTrue(label + " in " + shown, shown.stream().anyMatch(s -> s.startsWith(label)));
        }
        // before is the total line while every box is checked. Unchecking history must redraw the
        // total as the sum of the other three sizes, and checking it again must bring back before.
        String before = shown.stream().filter(s -> s.startsWith("Total ≈ ")).findFirst().orElse("");
        long others = activity.cookiesSize() + activity.cacheSize() + activity.siteDataSize();
        ((CheckBox) find(box, historyRow)).setChecked(false);
        assertTrue(texts(box).contains("Total ≈ " + BrowserActivity.formatSize(others)));
        ((CheckBox) find(box, historyRow)).setChecked(true);
        assertTrue(texts(box).contains(before));

        button(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(toast(), toast().startsWith("Supprimé ≈ "));
        assertTrue(activity.history.isEmpty());
        // Clearing also empties the WebView's cache and history, as the shadow records.
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
    }

    @Test
    public void popupOpensInTheCurrentTab() {
        BrowserActivity activity = startBrowser();
        type(activity, "https://example.org/opener");
        WebView web = activity.webView;
        List<Object> delivered = new ArrayList<>();
        // The handler records each delivered message's obj, which shows whether the activity sent
        // the transport back.
        Handler target = new Handler(Looper.getMainLooper(), m -> delivered.add(m.obj));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // Arguments are the opener, not a dialog, and a user gesture. Returning true means the
        // activity takes the popup, and after idle the transport holds its WebView and the message
        // was delivered once.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true,
                Message.obtain(target, 0, transport)));
        idle();
        WebView popup = transport.getWebView();
        assertNotNull(popup);
        assertEquals(1, delivered.size());
        // A navigation inside the popup is loaded in the current tab's WebView, and no tab is
        // added.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://example.org/popup"));
        idle();
        assertEquals("https://example.org/popup", lastUrl(activity));
        assertEquals(1, activity.tabs.size());
    }

    static WebResourceRequest request(String url) {
        // A minimal request for a main-frame GET with a user gesture, no redirect and no headers;
        // only getUrl carries the test's data.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<>();
            }
        };
    }
}
