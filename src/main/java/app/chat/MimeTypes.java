/*
 * Maps a file name to a MIME type using the text after its last dot. The extension is lowercased
 * with Locale.ROOT, so 'LOGO.PNG' and 'logo.png' match alike whatever the device locale.
 */
package app.chat;

import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * MIME type of an offline file from its extension (AssetPathHandler); unknown extensions are
 * application/octet-stream.
 */
public final class MimeTypes {

    /**
     * Marker-only constructor. An instance holds nothing, since mimeTypeOf is static.
     */
    public MimeTypes(DefaultConstructorMarker marker) {
    }

    public static String mimeTypeOf(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Only the last dot counts, so 'app.min.js' yields 'js'. A name with no dot, or one ending
        // in a dot, has an empty extension and takes the default. A name that is only '.png' still
        // maps to image/png.
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        switch (extension) {
            case "html":
            case "htm":
                return "text/html";
            case "js":
            case "mjs":
                return "text/javascript";
            case "css":
                return "text/css";
            case "json":
            // Source map files are served as JSON.
            case "map":
                return "application/json";
            case "wasm":
                return "application/wasm";
            case "xml":
                return "application/xml";
            case "txt":
                return "text/plain";
            case "svg":
                return "image/svg+xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "ico":
                return "image/x-icon";
            case "mp3":
                return "audio/mpeg";
            case "ogg":
                return "audio/ogg";
            case "wav":
                return "audio/wav";
            case "m4a":
                return "audio/mp4";
            case "mp4":
                return "video/mp4";
            case "webm":
                return "video/webm";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "otf":
                return "font/otf";
            default:
                return "application/octet-stream";
        }
    }
}
