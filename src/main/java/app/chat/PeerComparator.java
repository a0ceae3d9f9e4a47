/*
 * Orders map entries keyed by peer id by the creation time of the newest message in each peer's
 * stored conversation, newest first. Each comparison loads both conversations from the store
 * again.
 */
package app.chat;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PeerComparator implements Comparator {
    public final NearStore store;

    public PeerComparator(NearStore nearStore) {
        this.store = nearStore;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        // The second argument is read first, and the final comparison puts its time on the left,
        // which reverses the order. For example, first newest 200 and second newest 100 give
        // compareValues(100, 200) < 0, so first sorts before second.
        Map.Entry entry = (Map.Entry) second;
        Intrinsics.checkNotNull(entry);
        String secondPeerId = (String) entry.getKey();
        Intrinsics.checkNotNull(secondPeerId);
        // A linear scan keeps the largest createdAt; the cast to Long below relies on createdAt
        // holding Long values.
        Iterator iterator = this.store.loadConversation(secondPeerId).iterator();
        Comparable comparableMax = null;
        if (!iterator.hasNext()) {
            comparableMax = null;
        } else {
            Comparable next = ((NearMessage) iterator.next()).createdAt;
            while (iterator.hasNext()) {
                Comparable next2 = ((NearMessage) iterator.next()).createdAt;
                if (next.compareTo(next2) < 0) {
                    next = next2;
                }
            }
            comparableMax = next;
        }
        Long secondNewest = (Long) comparableMax;
        // A peer with no messages counts as time 0, so it sorts after every peer that has a
        // positive timestamp.
        long latest = secondNewest != null ? secondNewest.longValue() : 0L;
        Map.Entry entry2 = (Map.Entry) first;
        Intrinsics.checkNotNull(entry2);
        String firstPeerId = (String) entry2.getKey();
        Intrinsics.checkNotNull(firstPeerId);
        Iterator iterator2 = this.store.loadConversation(firstPeerId).iterator();
        Comparable comparableMax2 = null;
        if (iterator2.hasNext()) {
            Comparable next3 = ((NearMessage) iterator2.next()).createdAt;
            while (iterator2.hasNext()) {
                Comparable next4 = ((NearMessage) iterator2.next()).createdAt;
                if (next3.compareTo(next4) < 0) {
                    next3 = next4;
                }
            }
            comparableMax2 = next3;
        }
        Long firstNewest = (Long) comparableMax2;
        // Equal newest times compare as 0, leaving the order of those entries to the sort being
        // used.
        return ComparisonsKt.compareValues(latest, firstNewest != null ? firstNewest.longValue() : 0L);
    }
}
