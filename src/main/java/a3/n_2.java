package a3;

import java.util.Comparator;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin collection functions under the names the files call them by; r0 and z0 take the receiver last. */
public final class n_2 {

    public static Object r0(int index, List list) {
        return CollectionsKt.getOrNull(list, index);
    }

    public static String u0(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int defaultsMask) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix, -1, "...", transform);
    }

    public static List x0(Iterable items, Comparator comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    public static List y0(Iterable items, int n) {
        return CollectionsKt.take(items, n);
    }

    public static List z0(int n, List list) {
        return CollectionsKt.takeLast(list, n);
    }

    public static List B0(Iterable items) {
        return CollectionsKt.toList(items);
    }
}
