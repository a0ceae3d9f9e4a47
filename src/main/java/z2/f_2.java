package z2;

import app.chat.AdpcmCodec;
import app.chat.AdpcmState;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;

/** Kotlin stdlib calls under the name the files call them by, and the mesh call's ADPCM decoder. */
public final class f_2 {

    /** The failure value of an inlined runCatching. */
    public static Object q(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static <T> List<T> A(T element) {
        return CollectionsKt.listOf(element);
    }

    public static <T> List<T> B(T[] elements) {
        return CollectionsKt.listOf(elements);
    }

    public static byte[] J(InputStream in) {
        return ByteStreamsKt.readBytes(in);
    }

    public static <T> Set<T> S(T[] elements) {
        return SetsKt.setOf(elements);
    }

    /** Starts a thread that runs the block. */
    public static Thread U(boolean isDaemon, String name, Function0 block, int unusedMask) {
        return ThreadsKt.thread(true, isDaemon, null, name, -1, block);
    }

    public static void W() {
        CollectionsKt.throwIndexOverflow();
    }

    /** Decodes one 4-bit ADPCM code into a 16-bit sample, advancing the state. */
    public static int r(int code, AdpcmState state) {
        return AdpcmCodec.decodeSample(code, state);
    }
}
