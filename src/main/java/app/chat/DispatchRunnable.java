/*
 * Shows a long toast with the success and failure totals of a batch on a BrowserActivity. If the
 * active tab is on the games hub address, it then redraws that hub so it reflects the results.
 */
package app.chat;

import android.widget.Toast;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Runnable whose meaning depends on kind. Kind 0, the only one, reports okCount and failCount.
 */
public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int failCount;
    public final int kind;
    public final int okCount;

    public DispatchRunnable(Object target, int okCount, int failCount, int kind) {
        this.kind = kind;
        this.target = target;
        this.okCount = okCount;
        this.failCount = failCount;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind other than 0 falls through the switch and does nothing.
        int kind = this.kind;
        int failCount = this.failCount;
        int okCount = this.okCount;
        Object target = this.target;
        switch (kind) {
            case 0:
                // For kind 0, target must be a BrowserActivity; any other object fails this cast.
                BrowserActivity browserActivity = (BrowserActivity) target;
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                Toast.makeText(browserActivity, "Terminé : " + okCount + " ok · " + failCount + " échec", Toast.LENGTH_LONG).show();
                // currentTab must be a valid index into tabs. The prefix test is case-sensitive
                // and also matches longer URLs that start with the hub address.
                if (StringsKt.startsWith(((Tab) browserActivity.tabs.get(browserActivity.currentTab)).url, "baobab://jeux", false)) {
                    browserActivity.renderGamesHub();
                    break;
                }
                break;
        }
    }
}
