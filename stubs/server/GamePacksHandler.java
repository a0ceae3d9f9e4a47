package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the offline game packs server (the app's setting "gamePacksUrl" in baobab_prefs, default
 * https://vendor.example/jeux, read by app.chat.GameCache). It serves the pack files of one folder, each with a
 * version kept beside it in "&lt;file&gt;.version" (1 when absent):
 * <pre>
 * GET {context}/packs.json   {"packs":{"&lt;file&gt;":{"version":n,"size":bytes},…}}
 * GET {context}/&lt;file&gt;       the pack (a zip)
 * </pre>
 * A pack is a placeholder: one index.html that shows the game's name (no game art or code). When the folder has
 * no pack, the two catalog packs scrabble.zip and cowry-ludo.zip are written at version 1. A test makes a newer
 * pack with {@link #writePlaceholder}. Registered by NearApiServer under "/packs" (base URL http://127.0.0.1:port/packs).
 */
public final class GamePacksHandler implements HttpHandler {
    final File folder;

    public GamePacksHandler(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        File[] existing = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (existing == null || existing.length == 0) {
            writePlaceholder(folder, "scrabble.zip", "Scrabble", 1);
            writePlaceholder(folder, "cowry-ludo.zip", "Cowry Ludo", 1);
        }
    }

    /** Writes a placeholder pack (index.html showing title and version) and its version file. */
    public static void writePlaceholder(File folder, String file, String title, int version) throws IOException {
        folder.mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            String html = "<!doctype html>\n<html lang=\"fr\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n"
                    + "<body><h1>" + title + "</h1><p>Pack hors ligne v" + version + "</p></body></html>\n";
            zip.write(html.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Files.write(new File(folder, file).toPath(), bytes.toByteArray());
        Files.write(new File(folder, file + ".version").toPath(), String.valueOf(version).getBytes(StandardCharsets.UTF_8));
    }

    static int versionOf(File pack) {
        File file = new File(pack.getParentFile(), pack.getName() + ".version");
        try {
            return Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            return 1;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (!ex.getRequestMethod().equals("GET")) {
                NearApiServer.send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("packs.json")) {
                JSONObject packs = new JSONObject();
                File[] files = folder.listFiles((dir, n) -> !n.endsWith(".version"));
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            packs.put(file.getName(), new JSONObject().put("version", versionOf(file)).put("size", file.length()));
                        }
                    }
                }
                NearApiServer.send(ex, 200, "application/json", new JSONObject().put("packs", packs).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, name);
                if (name.isEmpty() || name.endsWith(".version") || !file.isFile()) {
                    NearApiServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    NearApiServer.send(ex, 200, "application/zip", Files.readAllBytes(file.toPath()));
                }
            }
        } catch (Exception e) {
            NearApiServer.send(ex, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }
}
