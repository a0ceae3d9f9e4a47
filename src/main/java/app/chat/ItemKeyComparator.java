package app.chat;

import java.util.Comparator;

/**
 * Orders NearMessage values by createdAt, the same ordering as ItemFieldComparator.
 */
public final class ItemKeyComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return z2.i_2.s(((NearMessage) left).createdAt, ((NearMessage) right).createdAt);
    }
}
