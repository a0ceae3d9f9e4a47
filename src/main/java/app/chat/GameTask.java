/*
 * Performs one game-pack step selected by action, chaining to further instances of itself for the
 * UI part. Installing and update checks go through the activity's gameCache, and each result is
 * shown by a new task passed to runOnUiThread: action 0 installs then loads via action 4, action 1
 * installs only when an update exists, toasting via 2 first, then loads via 3, action 5 and the
 * default install and report through toast runnables, and action 6 removes the pack. A gameCache
 * that was never set ends every action that needs it with an uninitialized-property exception.
 */
package app.chat;

import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class GameTask implements Runnable {
    public final int action;
    public final BrowserActivity activity;
    public final CowryGame game;

    public GameTask(BrowserActivity hostActivity, CowryGame cowryGame, int action) {
        this.action = action;
        this.activity = hostActivity;
        this.game = cowryGame;
    }

    @Override
    public final void run() {
        int action = this.action;
        CowryGame cowryGame = this.game;
        BrowserActivity hostActivity = this.activity;
        switch (action) {
            case 0:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                // The install result is not inspected; the load is posted once install returns.
                GameCache gameCache = hostActivity.gameCache;
                if (gameCache != null) {
                    gameCache.install(cowryGame.id);
                    hostActivity.runOnUiThread(new GameTask(hostActivity, cowryGame, 4));
                    return;
                } else {
                    // throwUninitializedPropertyAccessException always throws; the throw null
                    // after it only satisfies the compiler.
                    Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                    throw null;
                }
            case 1:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                GameCache gameCache2 = hostActivity.gameCache;
                if (gameCache2 != null) {
                    String gameId = cowryGame.id;
                    // With no update the install is skipped and the cached pack loads directly;
                    // with one, the toast is posted before the install starts.
                    if (gameCache2.hasUpdate(gameId)) {
                        hostActivity.runOnUiThread(new GameTask(hostActivity, cowryGame, 2));
                        GameCache gameCache3 = hostActivity.gameCache;
                        if (gameCache3 != null) {
                            gameCache3.install(gameId);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                            throw null;
                        }
                    }
                    hostActivity.runOnUiThread(new GameTask(hostActivity, cowryGame, 3));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                throw null;
            case 2:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                Toast.makeText(hostActivity, "Mise à jour pack " + cowryGame.name + "…", Toast.LENGTH_SHORT).show();
                return;
            // Actions 3 and 4 both just load the game.
            case 3:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                BrowserActivity.loadGame(hostActivity, cowryGame);
                return;
            case 4:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                BrowserActivity.loadGame(hostActivity, cowryGame);
                return;
            case 5:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                GameCache gameCache4 = hostActivity.gameCache;
                if (gameCache4 != null) {
                    // install returns a pair of a success flag and a message, both handed to
                    // ToastRunnable on the UI thread.
                    Pair result = gameCache4.install(cowryGame.id);
                    boolean installed = ((Boolean) result.getFirst()).booleanValue();
                    String message = (String) result.getSecond();
                    hostActivity.runOnUiThread(new ToastRunnable(hostActivity, message, installed));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                throw null;
            case 6:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                GameCache gameCache5 = hostActivity.gameCache;
                if (gameCache5 != null) {
                    String gameId = cowryGame.id;
                    Intrinsics.checkNotNullParameter(gameId, "id");
                    // The id is resolved through GameCatalog; an id with no catalog entry deletes
                    // nothing and leaves the manifest untouched, yet the hub task below still
                    // runs.
                    CowryGame catalogGame = GameCatalog.findById(gameId);
                    if (catalogGame != null) {
                        File file = new File(gameCache5.gamesDir(), GameCatalog.fileName(catalogGame));
                        if (file.exists()) {
                            // The pack's file or directory under gamesDir, named by
                            // GameCatalog.fileName, is deleted recursively.
                            FilesKt.deleteRecursively(file);
                        }
                        // The entry is removed from the manifest's games object and the whole
                        // manifest is rewritten as UTF-8 to games-cache/manifest.json in the app's
                        // files directory, creating the folder if needed.
                        JSONObject manifest = gameCache5.readManifest();
                        JSONObject games = manifest.optJSONObject("games");
                        if (games != null) {
                            games.remove(gameId);
                        }
                        File cacheDir = new File(gameCache5.context.getFilesDir(), "games-cache");
                        cacheDir.mkdirs();
                        File manifestFile = new File(cacheDir, "manifest.json");
                        String manifestText = manifest.toString();
                        Intrinsics.checkNotNullExpressionValue(manifestText, "toString(...)");
                        FilesKt.writeText(manifestFile, manifestText, Charsets.UTF_8);
                    }
                    // After removal, NearHubTask with code 5 runs on the UI thread.
                    hostActivity.runOnUiThread(new NearHubTask(hostActivity, 5));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                throw null;
            default:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(cowryGame, "$game");
                GameCache gameCache6 = hostActivity.gameCache;
                if (gameCache6 != null) {
                    // Same as action 5 except that ToastRunnable2 also receives the game.
                    Pair installResult = gameCache6.install(cowryGame.id);
                    boolean ready = ((Boolean) installResult.getFirst()).booleanValue();
                    String installMessage = (String) installResult.getSecond();
                    hostActivity.runOnUiThread(new ToastRunnable2(hostActivity, installMessage, ready, cowryGame));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("gameCache");
                throw null;
        }
    }
}
