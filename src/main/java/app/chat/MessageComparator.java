/*
 * Orders NearMessage objects by createdAt, oldest first, using Kotlin's null-tolerant
 * compareValues.
 */
package app.chat;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class MessageComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((NearMessage) first).createdAt, ((NearMessage) second).createdAt);
    }
}
