package app.chat;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapte une page du site pour qu'elle fonctionne hors ligne.
 */
public abstract class PageRewriter {
    public static final List languages = CollectionsKt.listOf(new String[]{"fr", "en", "es", "de", "ru", "ar", "zh"});

    /**
     * html must be non-null; folder and page may be null, which skips the passes that depend on
     * them.
     */
    public static String rewriteForOffline(final String html, final String folder, final String page, final boolean injectBridge) {
        // Removes whole <link> tags whose attributes mention this host, matching
        // case-insensitively; the entire tag is dropped, not just the URL.
        String s = Pattern.compile("<link[^>]+fonts\\.googleapis\\.com[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(html).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
        final Matcher matcher = Pattern.compile("<link[^>]+fonts\\.gstatic\\.com[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s);
        Intrinsics.checkNotNullExpressionValue(matcher, "compile(...)");
        s = matcher.replaceAll("");
        Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
        // Any <link> with rel="preconnect" is removed, whatever host it names.
        final Matcher matcher2 = Pattern.compile("<link[^>]+rel=[\"']preconnect[\"'][^>]*>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s);
        Intrinsics.checkNotNullExpressionValue(matcher2, "compile(...)");
        s = matcher2.replaceAll("");
        Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
        // Every matched link gets this same double-quoted attribute, whether the source used
        // single or double quotes. The closing quote must follow /jeux or /jeux/, so deeper paths
        // such as /jeux/abc are left alone.
        String absolute = "href=\"baobab://jeux\"";
        final Matcher matcher3 = Pattern.compile("href=[\"']https?://(www\\.)?studio\\.example/jeux/?[\"']", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s);
        Intrinsics.checkNotNullExpressionValue(matcher3, "compile(...)");
        s = matcher3.replaceAll(absolute);
        Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
        final Matcher matcher4 = Pattern.compile("href=[\"']/jeux/?[\"']", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(s);
        Intrinsics.checkNotNullExpressionValue(matcher4, "compile(...)");
        s = matcher4.replaceAll(absolute);
        Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
        // Slashes are trimmed from both ends, so "/jeu/abc/" becomes "jeu/abc". A null, empty or
        // all-slash folder turns off the passes that need it.
        final String lastSegment = (folder != null) ? StringsKt.trim(folder, '/') : null;
        if (lastSegment != null && lastSegment.length() != 0) {
            // Pattern.quote keeps dots and other characters in the folder literal. With folder
            // "jeu/abc", src="/jeu/abc/app.js" becomes src="app.js", because $1 keeps the opening
            // quote; any quoted string starting this way is changed, not only attributes.
            final Pattern compile = Pattern.compile("([\"'])/" + Pattern.quote(lastSegment) + "/");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            s = compile.matcher(s).replaceAll("$1");
            Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
            // The prefix check is case-sensitive. For such folders, "/jeu/_shared/x.css" becomes
            // "../_shared/x.css", one level above the page folder.
            if (StringsKt.startsWith(lastSegment, "jeu/", false)) {
                final Pattern compile2 = Pattern.compile("([\"'])/jeu/_shared/");
                Intrinsics.checkNotNullExpressionValue(compile2, "compile(...)");
                s = compile2.matcher(s).replaceAll("$1../_shared/");
                Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
            }
        }
        if (page != null && !StringsKt.isBlank(page) && lastSegment != null && lastSegment.length() != 0) {
            String base = page;
            // The base handed on always ends in a slash: "games/abc" becomes "games/abc/".
            if (!StringsKt.endsWith(page, "/", false)) {
                base += "/";
            }
            final TextLambda linkRewriter = new TextLambda(base, 6, lastSegment);
            // Remplace chaque attribut href/src/poster trouvé par le texte que rend linkRewriter.
            s = new Regex("\\b(href|src|poster)=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE).replace(s, linkRewriter);
        }
        // The marker comment opens the injected block, so rewriting an already rewritten page adds
        // nothing a second time.
        if (injectBridge && !StringsKt.contains(s, "baobab-offline-bridge", true)) {
            // The first script wraps window.fetch: string or Request inputs starting with /api or
            // /cowry-ludo/api go to the absolute ORIGIN URL, and errors in that step are ignored
            // so the original fetch still runs. Only folders starting with cowry-ludo get the
            // second script. It scales setTimeout delays from 120 to 1000 ms down to 28 percent,
            // with a floor of 50, so 500 becomes 140 and 150 becomes 50.
            String bridge = "<!-- baobab-offline-bridge -->\n<script>\n(function(){\n  var ORIGIN = 'https://studio.example';\n  var _fetch = window.fetch;\n  window.fetch = function(input, init) {\n    try {\n      var url = typeof input === 'string' ? input : (input && input.url);\n      if (typeof url === 'string') {\n        if (url.indexOf('/api') === 0 || url.indexOf('/cowry-ludo/api') === 0) {\n          var abs = ORIGIN + url;\n          input = (typeof input === 'string') ? abs : new Request(abs, input);\n        }\n      }\n    } catch (e) {}\n    return _fetch.call(this, input, init);\n  };\n})();\n</script>\n" + ((lastSegment != null && StringsKt.startsWith(lastSegment, "cowry-ludo", false)) ? "\n<script>\n(function(){\n  var _st = window.setTimeout;\n  window.setTimeout = function(fn, d) {\n    var args = arguments;\n    if (typeof d === 'number' && d >= 120 && d <= 1000) {\n      d = Math.max(50, Math.round(d * 0.28));\n    }\n    if (args.length <= 2) return _st.call(this, fn, d);\n    return _st.apply(this, [fn, d].concat([].slice.call(args, 2)));\n  };\n})();\n</script>\n" : "") + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, viewport-fit=cover, maximum-scale=1, user-scalable=no\">\n<style id=\"baobab-offline-fonts\">\n:root,:root[data-theme]{\n  --font-display: system-ui, -apple-system, \"Segoe UI\", Roboto, sans-serif !important;\n  --font-body: system-ui, -apple-system, \"Segoe UI\", Roboto, sans-serif !important;\n}\nhtml,body{height:100%;margin:0;overscroll-behavior:none;-webkit-user-select:none;user-select:none;\n  font-family: system-ui, -apple-system, \"Segoe UI\", Roboto, sans-serif;}\n</style>\n";
            // Only a bare "<head>" tag matches. When the head tag has attributes, the block goes
            // before the whole document instead.
            if (StringsKt.contains(s, "<head>", true)) {
                final Pattern compile4 = Pattern.compile("<head>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Intrinsics.checkNotNullExpressionValue(compile4, "compile(...)");
                final String s3 = "<head>\n" + bridge;
                Intrinsics.checkNotNullParameter(s3, "replacement");
                s = compile4.matcher(s).replaceAll(s3);
                Intrinsics.checkNotNullExpressionValue(s, "replaceAll(...)");
            }
            else {
                s = bridge + "\n" + s;
            }
        }
        return s;
    }

}
