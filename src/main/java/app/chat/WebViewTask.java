/*
 * A no-argument function whose invoke always runs loadGame and returns Unit. The kind is fixed at
 * construction and decides what loadGame does with the game. Kind 0 reloads the game's page in the
 * browser's WebView, bypassing stored copies. Kind 1 opens the game. Kinds 2, 3 and any other
 * value each run a GameTask on the browser's backgroundExecutor, with GameTask kinds 5, 6 and 7.
 * Kinds 2 and 4 and above first show a short toast ("Mise à jour" or "Téléchargement" with the
 * game's name); kind 3 runs without one.
 */
package app.chat;

import android.webkit.WebView;
import android.webkit.WebSettings;
import android.widget.Toast;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class WebViewTask extends Lambda implements Function0 {
    public final int kind;

    public final BrowserActivity activity;

    public final CowryGame game;

    public WebViewTask(BrowserActivity browserActivity, CowryGame cowryGame, int kind) {
        super(0);
        this.kind = kind;
        this.activity = browserActivity;
        this.game = cowryGame;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                loadGame();
                break;
            case 1:
                loadGame();
                break;
            case 2:
                loadGame();
                break;
            case 3:
                loadGame();
                break;
            default:
                loadGame();
                break;
        }
        return unit;
    }

    public final void loadGame() {
        int kind = this.kind;
        CowryGame cowryGame = this.game;
        BrowserActivity browserActivity = this.activity;
        switch (kind) {
            case 0:
                WebView webView2 = browserActivity.webView;
                // webView is set later than construction, and reaching this before it is set
                // throws instead of reloading.
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // Together with clearCache(true), which also removes disk files, this makes the
                // reload skip stored copies.
                webView2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                WebView webView3 = browserActivity.webView;
                if (webView3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView3.clearCache(true);
                Intrinsics.checkNotNullParameter(cowryGame, "game");
                String url = cowryGame.url;
                // cache-busting query parameter
                browserActivity.navigate(url + (StringsKt.contains(url, '?', false) ? '&' : '?') + "_baobab=" + System.currentTimeMillis(), true);
                break;
            case 1:
                browserActivity.openGame(cowryGame);
                break;
            case 2:
                Toast.makeText(browserActivity, "Mise à jour " + cowryGame.name + "…", Toast.LENGTH_SHORT).show();
                // The toast is shown on the calling thread before the GameTask is queued, so it
                // appears before any work starts.
                browserActivity.backgroundExecutor.execute(new GameTask(browserActivity, cowryGame, 5));
                break;
            case 3:
                browserActivity.backgroundExecutor.execute(new GameTask(browserActivity, cowryGame, 6));
                break;
            default:
                Toast.makeText(browserActivity, "Téléchargement " + cowryGame.name + "…", Toast.LENGTH_SHORT).show();
                browserActivity.backgroundExecutor.execute(new GameTask(browserActivity, cowryGame, 7));
                break;
        }
    }
}
