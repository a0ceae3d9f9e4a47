package app.chat;

import java.util.Collection;
import java.util.Locale;

import kotlin.text.Regex;

/** Near user ids: the canonical form is the full UUID in lower case. */
public final class ContactNormalizer {
    /** A full user id, once trimmed and lower-cased. */
    public static final Regex holder = new Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private ContactNormalizer() { }

    /** The canonical lower-case full UUID, or null when {@code raw} is not one. */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        return holder.matches(s) ? s : null;
    }

    /**
     * The known id that {@code raw} stands for, or null. A full id matches its known form; a partial
     * id (at least the first 8 characters of a user id, as Mesh endpoint names "B&lt;8&gt;|name" and
     * "pending:"/"ble:" placeholders carry) matches the single known id that starts with it.
     */
    public static String matchKnown(String raw, Collection<String> known) {
        if (raw == null || known == null) return null;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("pending:")) s = s.substring("pending:".length());
        else if (s.startsWith("ble:")) s = s.substring("ble:".length());
        else if (s.startsWith("cloud:")) s = s.substring("cloud:".length());
        int bar = s.indexOf('|');
        if (bar > 0 && s.charAt(0) == 'b') s = s.substring(1, bar);
        if (s.length() < 8 || s.length() > 36 || !s.matches("[0-9a-f-]+")) return null;
        String found = null;
        for (String k : known) {
            String n = normalize(k);
            if (n == null || !n.startsWith(s)) continue;
            // Two different known ids sharing the prefix: the partial id is ambiguous.
            if (found != null && !normalize(found).equals(n)) return null;
            if (found == null) found = k;
        }
        return found;
    }

    /** The other spelling under which {@code id} may be keyed (its canonical form), or null. */
    public static String alternateKey(String id) {
        String n = normalize(id);
        return n != null && !n.equals(id) ? n : null;
    }
}
