package app.chat;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders peers by displayName lowercased with Locale.ROOT, so names that differ only in case
 * compare equal.
 */
public final class CaseInsensitiveNameComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        String lowerCase = ((NearPeer) left).displayName.toLowerCase(Locale.ROOT);
        z2.i_2.l(lowerCase, "toLowerCase(...)");
        String lowerCase2 = ((NearPeer) right).displayName.toLowerCase(Locale.ROOT);
        z2.i_2.l(lowerCase2, "toLowerCase(...)");
        return z2.i_2.s(lowerCase, lowerCase2);
    }
}
