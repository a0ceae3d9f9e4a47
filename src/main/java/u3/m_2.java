package u3;

import java.util.List;
import kotlin.text.StringsKt;

/** Kotlin string functions under the names the files call them by; g1 and f1 take the receiver last. */
public final class m_2 {

    public static boolean m1(String s, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(s, prefix, ignoreCase);
    }

    public static boolean Z0(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static CharSequence u1(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static boolean O0(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    public static String h1(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }

    public static String g1(String suffix, String s) {
        return StringsKt.removeSuffix(s, suffix);
    }

    public static String f1(String prefix, String s) {
        return StringsKt.removePrefix(s, prefix);
    }

    public static List<String> k1(CharSequence s, char[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    public static String v1(String s, char c) {
        return StringsKt.trim(s, new char[]{c});
    }

    public static String w1(String s, char c) {
        return StringsKt.trimEnd(s, new char[]{c});
    }

    public static CharSequence x1(CharSequence s) {
        return StringsKt.trimStart(s);
    }

    public static String q1(String s, char delimiter, String missing) {
        return StringsKt.substringAfter(s, delimiter, missing);
    }

    public static boolean S0(String a, String b) {
        return StringsKt.equals(a, b, true);
    }
}
