/*
 * Handles taps on the browser's toolbar and menu buttons. Each button gets its own listener
 * instance, and the mode fixed at construction picks the action that onClick runs. Every branch
 * works on the owning BrowserActivity: its web view, progress view, tab list and current-tab
 * index, and its navigate and render methods. The tab-list and main-menu branches build
 * AlertDialogs and hand each choice to a MenuClickListener created with its own mode.
 */
package app.chat;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.nordevex.baobab.near.R;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;

public final class BrowserToolbarClickListener implements View.OnClickListener {
    public final BrowserActivity owner;
    public final int mode;

    public BrowserToolbarClickListener(BrowserActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        BrowserActivity owner = this.owner;
        // Modes 0 to 7 each belong to one button, and any other mode value opens the main menu.
        switch (mode) {
            case 0:
                Toast.makeText(owner, "Téléchargement…", Toast.LENGTH_SHORT).show();
                // The "Downloading…" toast shows at once on the UI thread, while the NearHubTask
                // runs later on the activity's background executor.
                owner.backgroundExecutor.execute(new NearHubTask(owner, 3));
                return;
            case 1:
                owner.setFullscreen(false);
                owner.navigate("baobab://jeux", true);
                return;
            case 2:
                owner.findInPage();
                return;
            case 3:
                owner.hideFindBar();
                return;
            case 4:
                WebView webView = owner.webView;
                String url = webView.getUrl();
                // The web view can be hidden while it still holds a navigable URL. In that case
                // the first back press writes that URL into the current tab and re-renders it,
                // rather than walking the history.
                boolean restoreTab = false;
                View pageView = owner.webView;
                if (pageView.getVisibility() != View.VISIBLE) {
                    if (BrowserActivity.isNavigableUrl(url)) {
                        restoreTab = true;
                    }
                }
                ArrayList tabs = owner.tabs;
                if (restoreTab) {
                    Tab tab = (Tab) tabs.get(owner.currentTab);
                    String tabUrl = url;
                    // A null URL stores the new-tab address, so the tab's url is never set to null
                    // here.
                    if (url == null) {
                        tabUrl = "baobab://newtab";
                    }
                    tab.url = tabUrl;
                    owner.renderCurrentPage();
                } else {
                    WebView webView2 = owner.webView;
                    // Otherwise back works through normal history. With no history left, a tab on
                    // a non-internal page is sent to the new-tab page, and a tab already on a
                    // baobab URL stays where it is.
                    if (webView2.canGoBack()) {
                        WebView webView3 = owner.webView;
                        webView3.goBack();
                    } else {
                        if (!BaobabRoutes.isBaobabUrl(((Tab) tabs.get(owner.currentTab)).url)) {
                            owner.navigate("baobab://newtab", true);
                        }
                    }
                }
                return;
            case 5:
                WebView webView2 = owner.webView;
                if (webView2.canGoForward()) {
                    WebView webView3 = owner.webView;
                    webView3.goForward();
                }
                return;
            case 6:
                View webPage = owner.webView;
                // This button doubles as stop. While the progress view is visible the load is
                // stopped; otherwise the page is reloaded. When the web view is hidden, the home
                // page is rendered again instead.
                if (webPage.getVisibility() == View.VISIBLE) {
                    View progressView = owner.progress;
                    if (progressView.getVisibility() == View.VISIBLE) {
                        WebView webView3 = owner.webView;
                        webView3.stopLoading();
                    } else {
                        WebView webView4 = owner.webView;
                        webView4.reload();
                    }
                } else {
                    owner.renderHome();
                }
                return;
            case 7:
                ArrayList openTabs = owner.tabs;
                // The label list is pre-sized to the tab count. Labels are added in tab order, so
                // the row index the dialog reports is the tab's index in owner.tabs.
                ArrayList labels = new ArrayList(CollectionSizesHolder.sizeOf(openTabs));
                for (Tab tab2 : (ArrayList<Tab>) openTabs) {
                    String privateTag = tab2.isPrivate ? " [Privé]" : "";
                    String title = tab2.title;
                    // Each row is the title, a " [Privé]" tag for private tabs, then the
                    // normalized URL on a second line.
                    labels.add(title + privateTag + "\n" + BaobabRoutes.normalizeUrl(tab2.url));
                }
                String[] labelArray = (String[]) labels.toArray(new String[0]);
                AlertDialog.Builder builder = new AlertDialog.Builder(owner);
                builder.setTitle("Onglets");
                // The rows and the three buttons (new tab, new private tab, close tab) each get a
                // separate MenuClickListener mode.
                builder.setItems((CharSequence[]) labelArray, new MenuClickListener(owner, 3));
                builder.setPositiveButton("+ Onglet", new MenuClickListener(owner, 4));
                MenuClickListener privateTabListener = new MenuClickListener(owner, 5);
                builder.setNeutralButton("+ Privé", privateTabListener);
                builder.setNegativeButton("Fermer onglet", new MenuClickListener(owner, 6));
                builder.show();
                return;
            default:
                // The listener receives the tapped position, so the order of this array is what it
                // dispatches on. Only the find-in-page entry comes from a string resource.
                String[] items = {"Nouvel onglet (Hub)", "Afro.Email", "Messagerie (panneau)", "Boîte web", "Campagnes", "Baobab Near", "Jeux (hors ligne)", owner.getString(R.string.find_in_page), "Bibliothèque", "Ajouter / retirer favori", "Nouvel onglet privé", "Effacer les données", "Réglages"};
                AlertDialog.Builder menuBuilder = new AlertDialog.Builder(owner);
                menuBuilder.setTitle("Menu Baobab");
                menuBuilder.setItems((CharSequence[]) items, new MenuClickListener(owner, 7));
                // A null listener means the close button only dismisses the dialog.
                menuBuilder.setNegativeButton("Fermer", null);
                menuBuilder.show();
                return;
        }
    }

    private static final class CollectionSizesHolder {
        /**
         * collectionSizeOrDefault returns the list's own size, because an ArrayList is a
         * Collection; the 10 would apply only to a non-collection.
         */
        static int sizeOf(ArrayList list) {
            return kotlin.collections.CollectionsKt.collectionSizeOrDefault(list, 10);
        }
    }
}
