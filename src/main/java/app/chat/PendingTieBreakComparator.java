/*
 * Wraps another peer comparator and breaks its ties by placing peers whose userId starts with
 * "pending:" or "ble:" after the rest.
 */
package app.chat;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class PendingTieBreakComparator implements Comparator {
    public final Comparator delegate;

    public PendingTieBreakComparator(Comparator comparator) {
        this.delegate = comparator;
    }

    @Override
    public final int compare(Object first, Object second) {
        int compare = this.delegate.compare(first, second);
        if (compare != 0) {
            return compare;
        }
        // compareValues on Booleans puts false before true, so of two tied peers the unidentified
        // one sorts last; two of the same kind return 0.
        return ComparisonsKt.compareValues(StringsKt.startsWith(((NearPeer) first).userId, "pending:", false) || StringsKt.startsWith(((NearPeer) first).userId, "ble:", false), StringsKt.startsWith(((NearPeer) second).userId, "pending:", false) || StringsKt.startsWith(((NearPeer) second).userId, "ble:", false));
    }
}
