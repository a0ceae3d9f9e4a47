package app.chat;

import java.util.Comparator;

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
        // On a tie, peers are ordered by whether their userId starts with pending: or ble:. Both
        // prefixes count the same.
        return z2.i_2.s(u3.m_2.m1(((NearPeer) first).userId, "pending:", false) || u3.m_2.m1(((NearPeer) first).userId, "ble:", false), u3.m_2.m1(((NearPeer) second).userId, "pending:", false) || u3.m_2.m1(((NearPeer) second).userId, "ble:", false));
    }
}
