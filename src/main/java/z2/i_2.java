package z2;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.Charset;
import kotlin.comparisons.ComparisonsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

/** The Kotlin runtime checks (z2.Intrinsics) and file helpers, under the name the files call them by. */
public final class i_2 extends z2.Intrinsics {

    public static void v0(String property) {
        Intrinsics.throwUninitializedPropertyAccessException(property);
    }

    public static int s(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }

    public static void p(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static byte[] g0(File file) {
        return FilesKt.readBytes(file);
    }

    public static String h0(File file, Charset charset) {
        return FilesKt.readText(file, charset);
    }

    public static void E0(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }

    public static int Z(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }
}
