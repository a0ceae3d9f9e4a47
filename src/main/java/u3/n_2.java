package u3;

import kotlin.text.StringsKt;

/** Kotlin's take, with the receiver last as the files call it. */
public final class n_2 {

    public static String A1(int n, String s) {
        return StringsKt.take(s, n);
    }
}
