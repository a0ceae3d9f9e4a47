package a3;

import kotlin.collections.CollectionsKt;

/** Kotlin's collectionSizeOrDefault(iterable, 10). */
public final class j_2 {

    public static int h0(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
