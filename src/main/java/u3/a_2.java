package u3;

import java.nio.charset.Charset;

/** Kotlin's Charsets.UTF_8 under the name the files use. */
public final class a_2 {
    public static final Charset a = kotlin.text.Charsets.UTF_8;
}
