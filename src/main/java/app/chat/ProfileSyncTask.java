/*
 * Turns a cloud reply into work on the UI thread of the target activity. Kind 0 wraps each public
 * profile as a NearPeer and posts the peers together with the original profiles. Any other kind
 * posts the CloudResult and its group to the chat screen.
 */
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
    public final Object invoke(Object rawResult, Object payload) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                // In kind 0 the CloudResult is only checked for null; the work depends on payload
                // alone.
                Intrinsics.checkNotNullParameter((CloudResult) rawResult, "<anonymous parameter 0>");
                Iterable<PublicProfile> iterable = (List) payload;
                Intrinsics.checkNotNullParameter(iterable, "profiles");
                // The list is presized to the profile count, or to 10 when the iterable is not a
                // Collection.
                ArrayList arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (PublicProfile publicProfile : iterable) {
                    String userId = publicProfile.userId;
                    // Each peer id is the user id with a "cloud:" prefix, so userId "u1" becomes
                    // "cloud:u1". The final true is passed for every profile.
                    arrayList.add(new NearPeer("cloud:" + userId, userId, publicProfile.displayName, publicProfile.bio, true));
                }
                Activity activity = (NearActivity) target;
                activity.runOnUiThread(new TripleRunnable(activity, arrayList, iterable, 5));
                break;
            default:
                CloudResult result = (CloudResult) rawResult;
                Intrinsics.checkNotNullParameter(result, "r");
                ChatActivity chatScreen = (ChatActivity) target;
                chatScreen.activity.runOnUiThread(new TripleRunnable(chatScreen, result, (NearGroup) payload, 7));
                break;
        }
        return unit;
    }

    public ProfileSyncTask(int kind, Object target) {
        // super(2) sets the lambda arity to two arguments.
        super(2);
        this.kind = kind;
        this.target = target;
    }
}
