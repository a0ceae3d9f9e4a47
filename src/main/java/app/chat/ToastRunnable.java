package app.chat;

import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ToastRunnable implements Runnable {

    public final BrowserActivity activity;

    public final String message;

    public final boolean refreshGames;

    public ToastRunnable(BrowserActivity browserActivity, String message, boolean refreshGames) {
        this.activity = browserActivity;
        this.message = message;
        this.refreshGames = refreshGames;
    }

    @Override
    public final void run() {
        BrowserActivity browserActivity = this.activity;
        Intrinsics.checkNotNullParameter(browserActivity, "this$0");
        String message = this.message;
        Intrinsics.checkNotNullParameter(message, "$msg");
        Toast.makeText(browserActivity, message, Toast.LENGTH_LONG).show();
        // Because the && short-circuits, the tab list is not read when refreshGames is false. When
        // it is read, a currentTab outside the list throws.
        if (this.refreshGames && StringsKt.contains(((Tab) browserActivity.tabs.get(browserActivity.currentTab)).url, "baobab://jeux", false)) {
            browserActivity.renderGamesHub();
        }
    }
}
