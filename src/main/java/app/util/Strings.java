package app.util;

import kotlin.text.StringsKt;

/** Kotlin string functions under the names the browser pages call them by. */
public final class Strings {

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(s, suffix, ignoreCase);
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    /** The folder path without its leading and trailing slashes. */
    public static String lastSegment(String s, char c) {
        return StringsKt.trim(s, new char[]{c});
    }
}
