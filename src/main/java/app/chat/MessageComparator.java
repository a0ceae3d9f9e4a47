package app.chat;

import java.util.Comparator;

/**
 * Orders NearMessage objects by createdAt. Elements of any other type fail the cast.
 */
public final class MessageComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return z2.i_2.s(((NearMessage) first).createdAt, ((NearMessage) second).createdAt);
    }
}
