package app.chat;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import near.chat.NearMessenger;
import kotlin.text.StringsKt;

public final class NearHubTask implements Runnable {
    public final int action;
    public final BrowserActivity activity;

    public NearHubTask(BrowserActivity browserActivity, int action) {
        this.action = action;
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        int action = this.action;
        // nearTabOpen starts false, and each case sets it at most once.
        boolean nearTabOpen = false;
        BrowserActivity browserActivity = this.activity;
        switch (action) {
            case 0: {
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // The pending auto-scan flag is cleared even when nothing is rendered.
                browserActivity.autoScanPending = false;
                ArrayList tabs = browserActivity.tabs;
                // getOrNull returns null when currentTab is out of range, for example -1 or past
                // the end of tabs, instead of throwing.
                Tab tab = (Tab) CollectionsKt.getOrNull(tabs, browserActivity.currentTab);
                // A missing tab or null URL leaves nearTabOpen false, so nothing is rendered. The prefix
                // check is case-sensitive.
                if (tab != null) {
                    String url = tab.url;
                    if (url != null && StringsKt.startsWith(url, "baobab://near", false)) {
                        nearTabOpen = true;
                    }
                }
                if (nearTabOpen) {
                    browserActivity.renderNearHub();
                }
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                QrStore qrStore = browserActivity.qrStore;
                if (qrStore == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("qrStore");
                    throw null;
                }
                // The second argument to checkPayment is false here. A null result or any status
                // other than exactly "paid" posts nothing.
                QrPayResult payment = qrStore.checkPayment(browserActivity, false);
                if (payment != null && Intrinsics.areEqual(payment.status, "paid")) {
                    // Action 0 of PaymentResultRunnable receives the payment and the activity on
                    // the UI thread.
                    browserActivity.runOnUiThread(new PaymentResultRunnable(payment, browserActivity, 0));
                }
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // Count cached packs, other than scrabble, whose status check passes
                Ref.IntRef intRef = new Ref.IntRef();
                // A game counts only if all three gameCache checks pass in order: lookup reports
                // it cached, contains finds its id, and status yields true. For example, a game
                // that is cached but whose status is false is not counted.
                for (CowryGame cowryGame : (List<CowryGame>) GameCatalog.games) {
                    if (!Intrinsics.areEqual(cowryGame.id, "scrabble")) {
                        GameCache gameCache = browserActivity.gameCache;
                        if (gameCache == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                            throw null;
                        }
                        String id = cowryGame.id;
                        if (gameCache.lookup(id).cached) {
                            GameCache gameCache2 = browserActivity.gameCache;
                            if (gameCache2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                                throw null;
                            }
                            if (gameCache2.contains(id)) {
                                GameCache gameCache3 = browserActivity.gameCache;
                                if (gameCache3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                                    throw null;
                                }
                                if ((Boolean) gameCache3.status(id).value) {
                                    // The count is kept in an IntRef so that the same object can
                                    // be handed to the runnable posted below.
                                    intRef.element++;
                                }
                            }
                        }
                    }
                }
                if (intRef.element > 0) {
                    // Nothing is posted when no pack qualifies. PairRunnable action 11 reads the
                    // count from the shared IntRef.
                    browserActivity.runOnUiThread(new PairRunnable(browserActivity, 11, intRef));
                }
                return;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // Unlike branch 2, gameCache is read once and used for every game.
                GameCache gameCache = browserActivity.gameCache;
                if (gameCache == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                    throw null;
                }
                int passedCount = 0;
                int otherCount = 0;
                // Every catalog game counts here, scrabble included. passedCount counts status true, otherCount the
                // rest, and both are posted even when zero.
                for (CowryGame cowryGame : (List<CowryGame>) GameCatalog.games) {
                    // status(...).value is cast to Boolean and unboxed, so a null value throws
                    // here.
                    if ((Boolean) gameCache.status(cowryGame.id).value) {
                        passedCount++;
                    } else {
                        otherCount++;
                    }
                }
                // For example, with four games of which three have status true, this posts 3 and
                // 1.
                browserActivity.runOnUiThread(new DispatchRunnable(browserActivity, passedCount, otherCount, 0));
                return;
            }
            case 4: {
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                ArrayList tabs = browserActivity.tabs;
                // This repeats the check in branch 0 but does not touch autoScanPending.
                Tab tab2 = (Tab) CollectionsKt.getOrNull(tabs, browserActivity.currentTab);
                if (tab2 != null) {
                    String url2 = tab2.url;
                    if (url2 != null && StringsKt.startsWith(url2, "baobab://near", false)) {
                        nearTabOpen = true;
                    }
                }
                if (nearTabOpen) {
                    browserActivity.renderNearHub();
                }
                return;
            }
            case 5:
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // The games hub is re-rendered after the toast, so the list reflects the removed
                // pack.
                Toast.makeText(browserActivity, "Pack retiré", Toast.LENGTH_SHORT).show();
                browserActivity.renderGamesHub();
                return;
            case 6:
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                Toast.makeText(browserActivity, "Erreur jeu local — retéléchargez le pack", Toast.LENGTH_LONG).show();
                return;
            case 7: {
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                ArrayList tabs = browserActivity.tabs;
                // Same tab check as branch 4.
                Tab tab3 = (Tab) CollectionsKt.getOrNull(tabs, browserActivity.currentTab);
                if (tab3 != null) {
                    String url3 = tab3.url;
                    if (url3 != null && StringsKt.startsWith(url3, "baobab://near", false)) {
                        nearTabOpen = true;
                    }
                }
                if (nearTabOpen) {
                    browserActivity.renderNearHub();
                }
                return;
            }
            case 8:
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // Codes 8 and 9 both call the static refreshNearHub.
                BrowserActivity.refreshNearHub(browserActivity);
                return;
            case 9:
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                BrowserActivity.refreshNearHub(browserActivity);
                return;
            default: {
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // This branch handles every code above 9 and any negative code. The hub refresh
                // needs both an open chat peer and a Near tab, while the connection test below
                // runs either way.
                if (ChatActivity.currentPeerId != null) {
                    ArrayList tabs = browserActivity.tabs;
                    Tab tab4 = (Tab) CollectionsKt.getOrNull(tabs, browserActivity.currentTab);
                    if (tab4 != null) {
                        String url4 = tab4.url;
                        if (url4 != null && StringsKt.startsWith(url4, "baobab://near", false)) {
                            nearTabOpen = true;
                        }
                    }
                    if (nearTabOpen) {
                        BrowserActivity.refreshNearHub(browserActivity);
                    }
                }
                // nearStore must be initialised, or the connection test is never reached.
                NearStore nearStore = browserActivity.nearStore;
                if (nearStore == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                    throw null;
                }
                NearMessenger.testConnection(browserActivity, nearStore, StatelessCallback.ignoreResult);
                return;
            }
        }
    }
}
