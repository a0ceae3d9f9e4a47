package app.chat;

import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ToastRunnable implements Runnable {

    public final BrowserActivity activity;

    public final String message;

    public final boolean refreshGames;

    public ToastRunnable(BrowserActivity browserActivity, String str, boolean refreshGames) {
        this.activity = browserActivity;
        this.message = str;
        this.refreshGames = refreshGames;
    }

    @Override
    public final void run() {
        BrowserActivity browserActivity = this.activity;
        Intrinsics.checkNotNullParameter(browserActivity, "this$0");
        String str = this.message;
        Intrinsics.checkNotNullParameter(str, "$msg");
        Toast.makeText(browserActivity, str, Toast.LENGTH_LONG).show();
        if (this.refreshGames && StringsKt.contains(((Tab) browserActivity.tabs.get(browserActivity.currentTab)).url, "baobab://jeux", false)) {
            browserActivity.renderGamesHub();
        }
    }
}
