package app.chat;

import android.app.Activity;

import com.nordevex.baobab.NearActivity;

import java.util.ArrayList;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Two-argument callback. Kind 0 expects a profile list and a NearActivity target. Any other kind
 * expects a CloudResult with a NearGroup and a ChatScreen target. It always returns unit.
 */
public final class ProfileSyncTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final int kind;
    public final Object target;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        int i = this.kind;
        Object target = this.target;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter((CloudResult) obj, "<anonymous parameter 0>");
                Iterable<PublicProfile> iterable = (List) obj2;
                Intrinsics.checkNotNullParameter(iterable, "profiles");
                ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (PublicProfile publicProfile : iterable) {
                    String str = publicProfile.userId;
                    // Example: userId u42 becomes peer id cloud:u42, and the last flag is always
                    // true for these peers.
                    arrayList.add(new NearPeer("cloud:" + str, str, publicProfile.displayName, publicProfile.bio, true));
                }
                Activity activity = (NearActivity) target;
                // View updates are handed to runOnUiThread rather than done inside this callback.
                activity.runOnUiThread(new TripleRunnable(activity, arrayList, iterable, 5));
                break;
            default:
                CloudResult result2 = (CloudResult) obj;
                Intrinsics.checkNotNullParameter(result2, "r");
                ChatActivity chatScreen = (ChatActivity) target;
                chatScreen.activity.runOnUiThread(new TripleRunnable(chatScreen, result2, (NearGroup) obj2, 7));
                break;
        }
        return unit;
    }

    public ProfileSyncTask(int i, Object obj) {
        super(2);
        this.kind = i;
        this.target = obj;
    }
}
