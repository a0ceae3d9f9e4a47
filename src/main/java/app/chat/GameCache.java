/*
 * Downloads, unpacks and tracks offline game packs. install reads the server's packs.json through
 * refreshRemote, fetches the zip, unpacks it into a .tmp folder beside the pack, swaps that folder
 * in and records the pack in manifest.json. status ties this together: it installs when the pack
 * folder is missing or hasUpdate finds a newer version, then reports from the folder and the
 * manifest. remote holds the last packs.json for knownRemoteVersion. readManifest and install are
 * synchronized on the instance, so two installs through one GameCache do not run at once.
 */
package app.chat;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/**
 * Offline game packs. A pack is a zip on the packs server (setting "gamePacksUrl" of baobab_prefs,
 * default the games address https://vendor.example/jeux): {base}/packs.json lists
 * {"packs":{"&lt;file&gt;":{"version":n}}} and {base}/&lt;file&gt; is the zip. install unpacks it under
 * gamesDir()/&lt;GameCatalog.fileName&gt; and records {version, pack, updatedAt, bytes, files} under
 * games[id] of filesDir/games-cache/manifest.json; the pack then opens offline at
 * https://appassets.androidplatform.net/offline/&lt;fileName&gt;/index.html.
 */
public final class GameCache {
    public static final String PREFS = "baobab_prefs";
    public static final String KEY_PACKS_URL = "gamePacksUrl";
    public static final String DEFAULT_PACKS_URL = "https://vendor.example/jeux";
    public static final String OFFLINE_BASE = "https://appassets.androidplatform.net/offline/";

    public final Context context;

    /** The last packs.json read from the server (null until one was read). */
    public volatile JSONObject remote;

    public GameCache(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context app = context.getApplicationContext();
        // Keeping the application context lets the cache outlive the activity that created it; the
        // passed context is used only when getApplicationContext returns null.
        this.context = app != null ? app : context;
        // The catalog is loaded here because the lookups below go through GameCatalog.findById and
        // fileName.
        GameCatalog.load(this.context);
    }

    /** What the manifest records of one pack. */
    public static final class Entry {
        public final boolean cached;
        public final int version;
        public final long updatedAt;

        public Entry(boolean cached, int version, long updatedAt) {
            this.cached = cached;
            this.version = version;
            this.updatedAt = updatedAt;
        }
    }

    public final String packsUrl() {
        // A missing or blank setting falls back to the default, and trailing slashes are stripped
        // so callers can append "/packs.json" or "/" plus a file, e.g. "base//" becomes "base".
        String url = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PACKS_URL, DEFAULT_PACKS_URL);
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_PACKS_URL;
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public final File gamesDir() {
        // Packs live under filesDir/games-cache/packs; mkdirs runs on each call so callers can
        // write there straight away.
        File dir = new File(new File(this.context.getFilesDir(), "games-cache"), "packs");
        dir.mkdirs();
        return dir;
    }

    public final synchronized JSONObject readManifest() {
        // An unreadable or corrupt manifest is treated as empty, so the next install rewrites it;
        // the games object is then added, which lets callers chain optJSONObject("games") without
        // a null check.
        File file = new File(new File(this.context.getFilesDir(), "games-cache"), "manifest.json");
        JSONObject manifest = null;
        if (file.exists()) {
            try {
                manifest = new JSONObject(new String(kotlin.io.FilesKt.readBytes(file), StandardCharsets.UTF_8));
            } catch (Exception e) {
                manifest = null;
            }
        }
        if (manifest == null) {
            manifest = new JSONObject();
        }
        if (manifest.optJSONObject("games") == null) {
            try {
                manifest.put("games", new JSONObject());
            } catch (Exception e) {
            }
        }
        return manifest;
    }

    /**
     * Its caller here, install, already holds the instance lock.
     */
    private void writeManifest(JSONObject manifest) {
        File dir = new File(this.context.getFilesDir(), "games-cache");
        dir.mkdirs();
        FilesKt.writeText(new File(dir, "manifest.json"), manifest.toString(), Charsets.UTF_8);
    }

    public final Entry lookup(String id) {
        // A game absent from the manifest yields cached false with version 0 and updatedAt 0,
        // which hasUpdate uses to skip games never installed.
        JSONObject entry = readManifest().optJSONObject("games").optJSONObject(id);
        if (entry == null) {
            return new Entry(false, 0, 0L);
        }
        return new Entry(true, entry.optInt("version", 0), entry.optLong("updatedAt", 0L));
    }

    /** True when the pack of a catalog game is unpacked (its index.html is there). */
    public final boolean contains(String id) {
        CowryGame game = GameCatalog.findById(id);
        // Checks the folder rather than the manifest, so a pack whose files are gone counts as
        // missing even while its manifest entry remains.
        return game != null && new File(new File(gamesDir(), GameCatalog.fileName(game)), "index.html").isFile();
    }

    public final String localUrl(CowryGame game) {
        return OFFLINE_BASE + GameCatalog.fileName(game) + "/index.html";
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting waits up to 15 seconds and reading up to 30; a status outside 200–299 becomes
        // an IOException such as "HTTP 404", which install puts into its failure message.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            try {
                return kotlin.io.ByteStreamsKt.readBytes(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Reads packs.json from the server and keeps it in remote. */
    public final JSONObject refreshRemote() throws Exception {
        // Only the packs object is kept; a reply without one is stored as empty, so
        // knownRemoteVersion then returns 0 for every game. Network and JSON errors propagate to
        // the caller.
        JSONObject packs = new JSONObject(new String(fetch(packsUrl() + "/packs.json"), StandardCharsets.UTF_8)).optJSONObject("packs");
        if (packs == null) {
            packs = new JSONObject();
        }
        this.remote = packs;
        return packs;
    }

    /** Version of the game's pack in the last packs.json read, 0 when unknown. */
    public final int knownRemoteVersion(CowryGame game) {
        JSONObject packs = this.remote;
        // packs.json is keyed by the pack file, so the game's pack field is the lookup key, not
        // its id.
        JSONObject pack = packs != null ? packs.optJSONObject(game.pack) : null;
        return pack != null ? pack.optInt("version", 0) : 0;
    }

    /** True when the server has a newer pack than the installed one; false when offline. */
    public final boolean hasUpdate(String id) {
        CowryGame game = GameCatalog.findById(id);
        if (game == null) {
            return false;
        }
        Entry entry = lookup(id);
        // Only installed packs are compared, so a game never installed does not reach the network
        // here.
        if (!entry.cached) {
            return false;
        }
        try {
            // Any network or parse failure counts as no update, which lets status keep an
            // installed pack when offline.
            refreshRemote();
        } catch (Exception e) {
            return false;
        }
        // E.g. installed version 3 and server version 4 gives true; equal versions give false.
        return knownRemoteVersion(game) > entry.version;
    }

    /** Downloads the game's pack, unpacks it and records it: (ok, message to toast). */
    public final synchronized Pair install(String id) {
        CowryGame game = GameCatalog.findById(id);
        if (game == null) {
            return new Pair(Boolean.FALSE, "Jeu inconnu : " + id);
        }
        File dir = new File(gamesDir(), GameCatalog.fileName(game));
        File tmp = new File(gamesDir(), GameCatalog.fileName(game) + ".tmp");
        try {
            // The version is taken from the packs.json this install reads; a pack absent from it,
            // or with version 0 or below, is refused before any download.
            refreshRemote();
            int version = knownRemoteVersion(game);
            if (version <= 0) {
                return new Pair(Boolean.FALSE, "Pack " + game.name + " absent du serveur");
            }
            byte[] zip = fetch(packsUrl() + "/" + game.pack);
            // A leftover .tmp from an earlier failed install is wiped so its files do not mix with
            // the new pack.
            FilesKt.deleteRecursively(tmp);
            tmp.mkdirs();
            long bytes = 0L;
            int files = 0;
            // The trailing separator stops a sibling whose name merely starts the same, such as a
            // folder ending ".tmp2", from passing the prefix test below.
            String root = tmp.getCanonicalPath() + File.separator;
            ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
            try {
                byte[] buffer = new byte[8192];
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    File out = new File(tmp, entry.getName());
                    // An entry that would land outside the pack folder is refused.
                    if (!out.getCanonicalPath().startsWith(root)) {
                        throw new IOException("chemin invalide " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parent folders are created because a zip may list a file before, or without,
                    // its directory entry.
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        // read returns -1 at the end of the current entry, ending this loop; bytes
                        // totals the unpacked sizes that the manifest records.
                        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                            os.write(buffer, 0, n);
                            bytes += n;
                        }
                    } finally {
                        os.close();
                    }
                    files++;
                }
            } finally {
                in.close();
            }
            // A pack without index.html at its root cannot open at the offline address, so it is
            // rejected before the installed copy is touched.
            if (!new File(tmp, "index.html").isFile()) {
                throw new IOException("index.html manquant");
            }
            // The installed folder is removed only after the new one is unpacked and checked, so a
            // failure in the download or unpacking leaves the previous pack in place.
            FilesKt.deleteRecursively(dir);
            if (!tmp.renameTo(dir)) {
                throw new IOException("installation impossible");
            }
            JSONObject manifest = readManifest();
            manifest.getJSONObject("games").put(id, new JSONObject().put("version", version).put("pack", game.pack).put("updatedAt", System.currentTimeMillis()).put("bytes", bytes).put("files", files));
            writeManifest(manifest);
            return new Pair(Boolean.TRUE, "Pack " + game.name + " prêt hors ligne (v" + version + ")");
        } catch (Exception e) {
            // Any failure removes the partial .tmp folder and returns the exception's message for
            // the toast.
            FilesKt.deleteRecursively(tmp);
            return new Pair(Boolean.FALSE, "Échec du pack " + game.name + " : " + e.getMessage());
        }
    }

    /**
     * Makes the pack ready: installs it when it is missing or the server has a newer one. value is
     * TRUE when it can open offline afterwards (an installed pack stays ready when offline).
     */
    public final OfflineGameStatus status(String id) {
        String error = null;
        // hasUpdate runs only when the pack is present, since the condition stops at the first
        // true part.
        if (!contains(id) || hasUpdate(id)) {
            Pair result = install(id);
            if (!((Boolean) result.getFirst()).booleanValue()) {
                error = (String) result.getSecond();
            }
        }
        // Presence is checked again after the attempt, so an offline phone with an older pack
        // still reports it installed, and the error is reported only when no usable pack exists.
        boolean installed = contains(id);
        JSONObject entry = readManifest().optJSONObject("games").optJSONObject(id);
        CowryGame game = GameCatalog.findById(id);
        return new OfflineGameStatus(id, installed, false, entry != null ? entry.optLong("bytes") : 0L, entry != null ? entry.optInt("files") : 0, entry != null ? entry.optLong("updatedAt") : 0L, installed && game != null ? localUrl(game) : null, installed ? null : error);
    }
}
