package app.chat;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

/**
 * The offline games, read once from the asset games.json (loaded by GameCache's constructor): each
 * entry gives id, name, tagline, online url, remotePath, solo, accent and the pack file on the
 * packs server.
 */
public abstract class GameCatalog {
    public static final String ASSET = "games.json";

    public static List<CowryGame> games = Collections.emptyList();

    public static synchronized void load(Context context) {
        if (!games.isEmpty()) {
            return;
        }
        try {
            InputStream in = context.getAssets().open(ASSET);
            String text;
            try {
                text = new String(kotlin.io.ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
            JSONArray array = new JSONArray(text);
            ArrayList<CowryGame> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(new CowryGame(o.getString("id"), o.getString("name"), o.optString("tagline", ""), o.getString("url"), o.optString("remotePath", ""), o.optBoolean("solo", false), o.optString("accent", "#C9953A"), o.getString("pack")));
            }
            games = Collections.unmodifiableList(list);
        } catch (Exception e) {
            // No catalog: the games hub lists nothing.
        }
    }

    public static CowryGame findById(String id) {
        for (CowryGame game : games) {
            if (Intrinsics.areEqual(game.id, id)) {
                return game;
            }
        }
        return null;
    }

    /**
     * Folder of the unpacked pack under GameCache.gamesDir(): the game's path on the site
     * (remotePath, e.g. "jeu/scrabble"), since the offline folder mirrors the site for PageRewriter.
     */
    public static String fileName(CowryGame game) {
        Intrinsics.checkNotNullParameter(game, "game");
        return game.remotePath.isEmpty() ? game.id : game.remotePath;
    }
}
