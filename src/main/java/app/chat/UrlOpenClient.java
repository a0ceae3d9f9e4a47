/*
 * Takes over every link navigation in a WebView and passes the URL to the activity through a
 * UiTask with code 1 posted on the view.
 */
package app.chat;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOpenClient extends WebViewClient {
    public static final int DEFAULT_FLAGS = 0;
    public final WebView webView;
    public final BrowserActivity activity;

    public UrlOpenClient(WebView webView, BrowserActivity hostActivity) {
        this.webView = webView;
        this.activity = hostActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        if (!(webResourceRequest == null || (url = webResourceRequest.getUrl()) == null)) {
            String uri = url.toString();
            if (!(uri == null)) {
                this.webView.post(new UiTask(this.activity, uri, 1));
            }
        }
        // Returning true in all cases stops the WebView from loading the link itself, even when
        // the request or its URL is null.
        return true;
    }
}
