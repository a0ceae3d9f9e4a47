/*
 * Compares BaobabQrItem objects by createdAt with the arguments swapped, so larger timestamps sort
 * first.
 */
package app.chat;

import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;

// Orders items newest first
public final class DescendingComparator implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
        return Intrinsics.compare(((BaobabQrItem) t2).createdAt, ((BaobabQrItem) t).createdAt);
    }
}
