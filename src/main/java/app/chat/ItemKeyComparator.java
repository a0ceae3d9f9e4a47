/*
 * Orders NearMessage items by ascending createdAt, using compareValues.
 */
package app.chat;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class ItemKeyComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return ComparisonsKt.compareValues(((NearMessage) left).createdAt, ((NearMessage) right).createdAt);
    }
}
