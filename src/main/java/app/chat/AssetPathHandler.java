/*
 * Serves files under a root folder to a WebView through WebViewAssetLoader. handle maps a relative
 * request path onto root and refuses any path whose canonical form falls outside root. It then
 * swaps a folder for its index.html and passes the file to fileResponse. fileResponse rewrites
 * HTML pages through PageRewriter for the offline base URL and streams other files unchanged, with
 * a MIME type from MimeTypes. Every failure ends in notFoundResponse.
 */
package app.chat;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class AssetPathHandler implements androidx.webkit.WebViewAssetLoader.PathHandler {
    public static final MimeTypes mimeTypes = new MimeTypes(null);
    public final File root;

    public AssetPathHandler(File root) {
        Intrinsics.checkNotNullParameter(root, "root");
        this.root = root;
    }

    /**
     * path is relative to the offline prefix. A folder serves its index.html; a missing file, or a
     * path that leaves root, gets the 404.
     */
    @Override
    public final WebResourceResponse handle(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        try {
            File file = new File(this.root, path);
            // Both paths are made canonical so that ".." segments and symbolic links are resolved
            // before the prefix test. Comparing against rootPath plus a separator stops a sibling
            // folder such as root "/data/site" versus "/data/site2" from passing as inside root.
            String rootPath = this.root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                return notFoundResponse();
            }
            if (file.isDirectory()) {
                file = new File(file, "index.html");
                // The path is rebuilt so fileResponse can find the page folder: "docs/" becomes
                // "docs/index.html", and an empty path becomes "/index.html".
                path = StringsKt.trim(path, '/') + "/index.html";
            }
            if (!file.isFile()) {
                return notFoundResponse();
            }
            return fileResponse(file, path);
        } catch (IOException e) {
            return notFoundResponse();
        }
    }

    public static WebResourceResponse fileResponse(File file, String path) throws FileNotFoundException {
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        mimeTypes.getClass();
        String mimeTypeOf = MimeTypes.mimeTypeOf(name);
        Map headers = MapsKt.mapOf(new Pair("Access-Control-Allow-Origin", "*"), new Pair("Cache-Control", "no-cache"));
        if (Intrinsics.areEqual(mimeTypeOf, "text/html")) {
            // Strips the index name to get the page folder: "docs/index.html" gives "docs", and
            // both "/index.html" and "index.html" give an empty folder.
            String pagePath = StringsKt.removeSuffix(StringsKt.removeSuffix(path, "/index.html"), "index.html");
            String pageDir = StringsKt.trim(pagePath, '/');
            List list = PageRewriter.languages;
            byte[] bytes = PageRewriter.rewriteForOffline(FilesKt.readText(file, Charsets.UTF_8), pageDir, "https://appassets.androidplatform.net/offline/", true).getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, new ByteArrayInputStream(bytes));
        }
        int textual = 0;
        // Text-like types get a utf-8 encoding on the response. Any other type, such as an image,
        // gets a null encoding and is streamed as raw bytes from the file.
        if (StringsKt.startsWith(mimeTypeOf, "text/", false) || StringsKt.contains(mimeTypeOf, "javascript", false) || StringsKt.contains(mimeTypeOf, "json", false) || Intrinsics.areEqual(mimeTypeOf, "application/wasm") || StringsKt.contains(mimeTypeOf, "xml", false)) {
            textual = 1;
        }
        return new WebResourceResponse(mimeTypeOf, textual != 0 ? "utf-8" : null, 200, "OK", headers, new FileInputStream(file));
    }

    public static WebResourceResponse notFoundResponse() {
        Map singletonMap = Collections.singletonMap("Access-Control-Allow-Origin", "*");
        Intrinsics.checkNotNullExpressionValue(singletonMap, "singletonMap(...)");
        byte[] emptyBody = new byte[0];
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", singletonMap, new ByteArrayInputStream(emptyBody));
    }
}
