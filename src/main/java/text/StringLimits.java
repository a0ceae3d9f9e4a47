package text;

/** Kotlin's take, with the receiver last. */
public final class StringLimits {

    public static String take(int n, String s) {
        return kotlin.text.StringsKt.take(s, n);
    }
}
