/*
 * Connects the browser's WebView events to BrowserActivity. Popup requests get a new WebView
 * handed back through the message, load progress drives the activity's progress bar, and received
 * titles update the current tab and its history entry. The activity's webView, progress, tabs and
 * currentTab are read here, so they must be set before these callbacks fire.
 */
package app.chat;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HubWebChromeClient extends WebChromeClient {
    public final BrowserActivity activity;

    public HubWebChromeClient(BrowserActivity browserActivity) {
        super();
        this.activity = browserActivity;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        Object payload;
        if (message != null) {
            payload = message.obj;
        } else {
            payload = null;
        }
        WebView.WebViewTransport transport;
        if (payload instanceof WebView.WebViewTransport) {
            transport = (WebView.WebViewTransport) payload;
        } else {
            transport = null;
        }
        if (transport == null) {
            // Without a WebViewTransport in the message there is nowhere to hand a new view, so
            // false tells WebView that no window was created.
            return false;
        }
        BrowserActivity browserActivity = this.activity;
        if (webView == null) {
            // When no source view is given, the activity's own webView supplies the context; if
            // that was never set, this throws.
            webView = browserActivity.webView;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
        }
        WebView popup = new WebView(webView.getContext());
        popup.setWebViewClient(new UrlOpenClient(webView, browserActivity));
        transport.setWebView(popup);
        // The popup WebView is passed back through the transport and the message is sent, which
        // lets WebView load the popup into it; its UrlOpenClient holds the originating view and
        // the activity.
        message.sendToTarget();
        return true;
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        BrowserActivity browserActivity = this.activity;
        ProgressBar progressBar = browserActivity.progress;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        progressBar.setProgress(newProgress);
        View progressView = browserActivity.progress;
        if (progressView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progress");
            throw null;
        }
        boolean loading = 1 <= newProgress && newProgress < 100;
        // The bar shows only while a load is under way: 45 gives VISIBLE (0), while 0 or 100 give
        // GONE (8).
        progressView.setVisibility(loading ? 0 : 8);
    }

    @Override
    public final void onReceivedTitle(WebView webView, String title) {
        if (title != null && !StringsKt.isBlank(title)) {
            // Needs currentTab to be a valid index into tabs, since get throws otherwise.
            Tab tab = (Tab) this.activity.tabs.get(this.activity.currentTab);
            tab.getClass();
            Intrinsics.checkNotNullParameter(title, "<set-?>");
            tab.title = title;
            // The page's history row takes its title too.
            this.activity.addHistory(tab, title, tab.url);
        }
    }
}
