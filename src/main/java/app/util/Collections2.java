package app.util;

import java.util.List;
import kotlin.collections.CollectionsKt;

/** Kotlin list functions; getOrNull takes the receiver last. */
public final class Collections2 {

    public static Object firstOrNull(List list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static Object getOrNull(int index, List list) {
        return CollectionsKt.getOrNull(list, index);
    }
}
