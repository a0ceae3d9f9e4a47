/*
 * Orders NearPeer items alphabetically by displayName, ignoring case: both names are lower-cased
 * with Locale.ROOT so the result does not depend on the device language, then compared with
 * compareValues.
 */
package app.chat;

import java.util.Comparator;
import java.util.Locale;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CaseInsensitiveNameComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        String lowerCase = ((NearPeer) left).displayName.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String lowerCase2 = ((NearPeer) right).displayName.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
        return ComparisonsKt.compareValues(lowerCase, lowerCase2);
    }
}
