package text;

import kotlin.text.StringsKt;

/** Kotlin string functions under the names Mesh and the payload code call them by; take and shortHash take the receiver last. */
public final class IdHashes {

    public static String afterChar(String s, char delimiter, String missing) {
        return StringsKt.substringAfter(s, delimiter, missing);
    }

    public static String afterDelimiter(String s, String delimiter) {
        return StringsKt.substringAfter(s, delimiter, s);
    }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static String shortHash(int n, String s) {
        return StringsKt.take(s, n);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static String take(int n, String s) {
        return StringsKt.take(s, n);
    }

    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }
}
