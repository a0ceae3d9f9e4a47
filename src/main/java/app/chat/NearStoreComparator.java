package app.chat;

import com.nordevex.baobab.NearActivity;
import java.util.Comparator;
import z2.i_2;

/**
 * Orders NearPeer values by the isFriend result for each peer's userId.
 */
public final class NearStoreComparator implements Comparator {
    public final NearActivity owner;

    public NearStoreComparator(NearActivity hostActivity) {
        this.owner = hostActivity;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        NearPeer nearPeer = (NearPeer) obj;
        NearActivity hostActivity = this.owner;
        NearStore nearStore = hostActivity.nearStore;
        // nearStore must be set before sorting. Otherwise i_2.v0 is called and, if it returns,
        // throw null raises NullPointerException.
        if (nearStore == null) {
            i_2.v0("nearStore");
            throw null;
        }
        Boolean isFriend = nearStore.isFriend(nearPeer.userId);
        NearPeer nearPeer2 = (NearPeer) obj2;
        NearStore nearStore2 = hostActivity.nearStore;
        if (nearStore2 != null) {
            return i_2.s(isFriend, nearStore2.isFriend(nearPeer2.userId));
        }
        i_2.v0("nearStore");
        throw null;
    }
}
