/*
 * Wraps another comparator and uses NearPeer display names, lower-cased with Locale.ROOT, only to
 * break its ties.
 */
package app.chat;

import java.util.Comparator;
import java.util.Locale;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CaseInsensitiveTieComparator implements Comparator {

    public final Comparator comparator;

    public CaseInsensitiveTieComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public final int compare(Object left, Object right) {
        // The wrapped order decides first; only on 0 are the lower-cased names compared, so two
        // peers tied there and named "bob" and "Alice" end up with Alice first.
        int compare = this.comparator.compare(left, right);
        if (compare != 0) {
            return compare;
        }
        String lowerCase = ((NearPeer) left).displayName.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String lowerCase2 = ((NearPeer) right).displayName.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        return ComparisonsKt.compareValues(lowerCase, lowerCase2);
    }
}
