package a3;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's removeAll(list, predicate). */
public final class l_2 {

    public static boolean n0(List list, Function1 predicate) {
        return CollectionsKt.removeAll(list, predicate);
    }
}
