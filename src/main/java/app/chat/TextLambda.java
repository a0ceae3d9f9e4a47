package app.chat;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;

/**
 * Regex replacement for PageRewriter. Kind 6 (the only one) rewrites one href/src/poster attribute
 * of an offline page: a root-relative link ("/x", the site's root) becomes base + "x", since the
 * offline folder mirrors the site; other links (relative, absolute, "//host", data:, #) stay.
 */
public final class TextLambda extends Lambda implements Function1 {
    public final String base;
    public final int kind;
    public final String folder;

    public TextLambda(String base, int kind, String folder) {
        super(1);
        this.base = base;
        this.kind = kind;
        this.folder = folder;
    }

    @Override
    public final Object invoke(Object matchResult) {
        MatchResult match = (MatchResult) matchResult;
        Intrinsics.checkNotNullParameter(match, "match");
        List<String> groups = match.getGroupValues();
        String attribute = groups.get(1);
        String value = groups.get(2);
        if (value.startsWith("/") && !value.startsWith("//")) {
            value = this.base + value.substring(1);
        }
        return attribute + "=\"" + value + "\"";
    }
}
