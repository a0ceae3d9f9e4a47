/*
 * Orders NearPeer entries by whether the host activity's NearStore counts each peer as a friend.
 * compareValues on the two Boolean results sorts null first, then false, then true, so non-friends
 * come before friends in ascending order. The store is read again from the activity on every
 * comparison.
 */
package app.chat;

import com.nordevex.baobab.NearActivity;
import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

public final class NearStoreComparator implements Comparator {
    public final NearActivity owner;

    public NearStoreComparator(NearActivity hostActivity) {
        this.owner = hostActivity;
    }

    @Override
    public final int compare(Object first, Object second) {
        NearPeer nearPeer = (NearPeer) first;
        NearActivity hostActivity = this.owner;
        NearStore nearStore = hostActivity.nearStore;
        // nearStore must be set before sorting. Otherwise throwUninitializedPropertyAccessException throws, and
        // the throw null after it is never reached.
        if (nearStore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nearStore");
            throw null;
        }
        Boolean isFriend = nearStore.isFriend(nearPeer.userId);
        NearPeer nearPeer2 = (NearPeer) second;
        NearStore nearStore2 = hostActivity.nearStore;
        if (nearStore2 != null) {
            return ComparisonsKt.compareValues(isFriend, nearStore2.isFriend(nearPeer2.userId));
        }
        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
        throw null;
    }
}
