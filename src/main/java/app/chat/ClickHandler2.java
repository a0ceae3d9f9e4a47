/*
 * Handles a click in one of several dialogs: kind picks the branch, and first and second carry the
 * objects that branch needs, cast to its own types on every click. Kind 0 opens a bookmark or
 * history row from one combined list. Kind 1 clears the chosen kinds of browsing data and reports
 * an estimated size freed. Kind 2 blocks, unblocks or removes a chat contact, and kind 3 sets the
 * background-notification preference and starts or stops its service. Kind 4 hands the picked
 * entry to a callback, and any other kind deletes a QR item and resets the builder's selection if
 * it pointed at that item.
 */
package app.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import com.nordevex.baobab.NearBackgroundService;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Gestionnaire de clics des boîtes de dialogue ; kind choisit le dialogue.
public final class ClickHandler2 implements DialogInterface.OnClickListener {
    /**
     * Chooses the branch in onClick; values outside 0 to 4 all take the QR-deletion branch.
     */
    public final int kind;
    /**
     * Its type depends on kind; if the two do not match, the cast in onClick throws
     * ClassCastException when the user clicks.
     */
    public final Object second;
    public final Object first;

    public ClickHandler2(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Fixes kind to 4, so a click passes choices.get(which) to onPick.
     */
    public ClickHandler2(List choices, Function1 onPick) {
        this.kind = 4;
        this.second = onPick;
        this.first = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        // Used only in case 0, as a 0/1 flag for whether the clicked row lies in the bookmark
        // range.
        int inBookmarks = 0;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0: {
                List favLabels = (List) first;
                BrowserActivity activity = (BrowserActivity) second;
                Intrinsics.checkNotNullParameter(favLabels, "$favLabels");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Rows are laid out as row 0, one row per favorite label, a history header, then
                // history rows. With 3 labels, rows 1 to 3 are bookmarks, row 4 is the header and
                // row 5 onward is history index 0 onward.
                int historyHeader = favLabels.size() + 1;
                int historyStart = historyHeader + 1;
                // Row 0 and the history header fall in neither range, so clicking them does
                // nothing.
                if (1 <= which && which < historyHeader) {
                    inBookmarks = 1;
                }
                if (inBookmarks != 0 && !activity.bookmarks.isEmpty()) {
                    // Bookmark row r opens bookmarks index r - 1.
                    activity.navigate(((BookmarkDto) activity.bookmarks.get(which - 1)).url, true);
                }
                if (which >= historyStart && !activity.history.isEmpty()) {
                    int historyIndex = which - historyStart;
                    // Rows past the end of history are skipped rather than throwing.
                    if (historyIndex >= 0 && historyIndex < activity.history.size()) {
                        activity.navigate(((HistoryEntry) activity.history.get(historyIndex)).url, true);
                    }
                }
                return;
            }
            case 1: {
                Map selected = (Map) first;
                BrowserActivity activity = (BrowserActivity) second;
                Intrinsics.checkNotNullParameter(selected, "$selected");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Only entries whose value is true are kept, so a map with every type unchecked
                // counts as empty.
                LinkedHashMap checkedTypes = new LinkedHashMap();
                for (Map.Entry entry : (Set<Map.Entry>) selected.entrySet()) {
                    if (((Boolean) entry.getValue()).booleanValue()) {
                        checkedTypes.put(entry.getKey(), entry.getValue());
                    }
                }
                Set keySet = checkedTypes.keySet();
                // With nothing checked, only a toast is shown and no data is touched.
                if (keySet.isEmpty()) {
                    Toast.makeText(activity, "Aucun type sélectionné", Toast.LENGTH_SHORT).show();
                } else {
                    // Each chosen type adds its size before it is cleared, so the total describes
                    // the data as it was. For example, history at 2048 plus cache at 10240 gives
                    // 12288 bytes, which is passed to formatSize.
                    long freedBytes = 0;
                    if (keySet.contains(BrowsingDataType.HISTORY)) {
                        freedBytes = 0 + activity.historySize();
                        // History is cleared in memory and saved, then the WebView's own
                        // back/forward list is cleared as well.
                        activity.history.clear();
                        activity.saveHistory();
                        WebView webView = activity.webView;
                        // An unset webView throws here instead of skipping the clear.
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        webView.clearHistory();
                    }
                    if (keySet.contains(BrowsingDataType.COOKIES)) {
                        freedBytes += activity.cookiesSize();
                        // Cookies are removed without a callback, then flush writes the cookie
                        // store so the removal persists.
                        CookieManager.getInstance().removeAllCookies(null);
                        CookieManager.getInstance().flush();
                    }
                    if (keySet.contains(BrowsingDataType.CACHE)) {
                        freedBytes += activity.cacheSize();
                        WebView webView2 = activity.webView;
                        if (webView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                        // true makes the WebView drop disk-cached files as well as memory ones.
                        webView2.clearCache(true);
                    }
                    if (keySet.contains(BrowsingDataType.SITE_DATA)) {
                        freedBytes += activity.siteDataSize();
                        // Clears Web Storage data for all origins.
                        WebStorage.getInstance().deleteAllData();
                    }
                    // The figure comes from the size estimates read above, hence the ≈.
                    Toast.makeText(activity, "Supprimé ≈ " + BrowserActivity.formatSize(freedBytes), Toast.LENGTH_SHORT).show();
                    View view = activity.hubScroll;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("hubScroll");
                        throw null;
                    }
                    // Home is redrawn only while the hub is visible.
                    if (view.getVisibility() == View.VISIBLE) {
                        activity.renderHome();
                    }
                }
                return;
            }
            case 2: {
                ChatActivity chatActivity = (ChatActivity) first;
                NearFriend nearFriend = (NearFriend) second;
                ChatCompanion companion = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(chatActivity, "this$0");
                Intrinsics.checkNotNullParameter(nearFriend, "$friend");
                NearStore store = chatActivity.store;
                String id = nearFriend.userId;
                // Item 0 toggles blocking; any other item removes the contact.
                if (which == 0) {
                    boolean blocked = store.isBlocked(id);
                    String displayName = nearFriend.displayName;
                    // A blocked contact is unblocked at once and told to the user with a toast.
                    if (blocked) {
                        store.unblockUser(id);
                        chatActivity.showToast("Vous recevez à nouveau les messages de " + displayName);
                    } else if (!StringsKt.startsWith(id, "group:", false)) {
                        chatActivity.confirmBlockStep(1, id, displayName);
                    }
                } else {
                    store.removeFriend(id);
                }
                // Runs for every outcome, including a group id where nothing changed.
                chatActivity.onRefresh.invoke();
                return;
            }
            case 3: {
                ChatActivity chatActivity = (ChatActivity) second;
                Intrinsics.checkNotNullParameter(chatActivity, "this$0");
                Context context = chatActivity.activity;
                // Item 0 disables background notifications and stops the service. Items 1 to 3
                // enable them with a 15, 30 or 60 minute interval and start the service. Any other
                // item changes nothing but still re-renders.
                if (which == 0) {
                    ((SharedPreferences) first).edit().putBoolean("enabled", false).apply();
                    NearBackgroundService.Companion.getClass();
                    Intrinsics.checkNotNullParameter(context, "ctx");
                    // The service is stopped through an explicit Intent naming its class.
                    context.stopService(new Intent(context, NearBackgroundService.class));
                    chatActivity.showToast("Notifications fond désactivées");
                } else if (which == 1) {
                    ((SharedPreferences) first).edit().putBoolean("enabled", true).putLong("interval_min", 15L).apply();
                    NearBackgroundService.Companion.getClass();
                    NearBackgroundService.Companion.start(context);
                    chatActivity.showToast("Notifications fond : 15 mn");
                } else if (which == 2) {
                    ((SharedPreferences) first).edit().putBoolean("enabled", true).putLong("interval_min", 30L).apply();
                    NearBackgroundService.Companion.getClass();
                    NearBackgroundService.Companion.start(context);
                    chatActivity.showToast("Notifications fond : 30 mn");
                } else if (which == 3) {
                    ((SharedPreferences) first).edit().putBoolean("enabled", true).putLong("interval_min", 60L).apply();
                    NearBackgroundService.Companion.getClass();
                    NearBackgroundService.Companion.start(context);
                    chatActivity.showToast("Notifications fond : 1 h");
                }
                // Runs after every item, so the screen shows the stored setting.
                chatActivity.render();
                return;
            }
            case 4: {
                Function1 onPick = (Function1) second;
                List choices = (List) first;
                Intrinsics.checkNotNullParameter(onPick, "$onPick");
                Intrinsics.checkNotNullParameter(choices, "$choices");
                // which indexes choices directly, so the dialog must list them in the same order;
                // an index past the end throws.
                onPick.invoke(choices.get(which));
                return;
            }
            default: {
                HubBuilder hubBuilder = (HubBuilder) first;
                BaobabQrItem qrItem = (BaobabQrItem) second;
                Intrinsics.checkNotNullParameter(hubBuilder, "this$0");
                Intrinsics.checkNotNullParameter(qrItem, "$item");
                QrStore qrStore = hubBuilder.store;
                String qrId = qrItem.id;
                qrStore.getClass();
                Intrinsics.checkNotNullParameter(qrId, "id");
                // Removes the stored QR items matched by a FieldSelector built from this id, then
                // persist writes the remaining list.
                CollectionsKt.removeAll(qrStore.qrItems, new FieldSelector(qrId, 2));
                qrStore.persist();
                HubBuilder.Companion.getClass();
                // If the deleted item was selected, the selection, status and error texts and the
                // style defaults are all reset, so the builder no longer points at a missing item.
                if (Intrinsics.areEqual(HubBuilder.selectedId, qrId)) {
                    HubBuilder.selectedId = null;
                    HubBuilder.statusText = "";
                    HubBuilder.errorText = "";
                    HubBuilder.defaults = new QrStyle(null, null, null, null, 0, null, null, null, null, null, 0.0, null,
                            0.0, 0.0, false, null, 0.0, 131071, null);
                }
                // Runs whether or not the selection was reset.
                hubBuilder.onRefresh.invoke();
                return;
            }
        }
    }
}
