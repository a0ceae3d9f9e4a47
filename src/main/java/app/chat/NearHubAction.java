/*
 * Packs the Near hub's no-argument callbacks into one Function0 whose behavior is fixed by the int
 * action. Actions 0 to 6 perform a side effect through runAction and return Unit. Action 7 returns
 * the radar flag, 8 the peer list, and any other value the status, all read from the activity at
 * call time.
 */
package app.chat;

import com.nordevex.baobab.NearActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NearHubAction extends Lambda implements Function0 {
    public final int action;
    public final NearActivity activity;

    public NearHubAction(NearActivity nearActivity, int i) {
        super(0);
        this.action = i;
        this.activity = nearActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.action) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                runAction();
                return unit;
            case 7:
                return this.activity.nearRadarEnabled;
            case 8:
                return this.activity.nearPeers;
            default:
                return this.activity.nearStatus;
        }
    }

    /**
     * invoke reaches this only for actions 0 to 6. Called directly with any other value, 7 and up
     * included, it falls to the default and stops the scan.
     */
    public final void runAction() {
        switch (this.action) {
            case 0:
                this.activity.renderNearHub();
                return;
            case 1:
                this.activity.renderNearHub();
                return;
            case 2:
                this.activity.pickNearAvatar.launch("image/*");
                return;
            case 3:
                this.activity.pickNearGallery.launch("image/*");
                return;
            case 4:
                // The chat media picker takes an array of MIME types, unlike the single-type image
                // pickers above.
                this.activity.pickNearChatMedia.launch(new String[]{"image/*", "video/*", "audio/*"});
                return;
            case 5:
                this.activity.ensureNearPermissionsAndScan();
                return;
            default:
                this.activity.stopNearScan();
                return;
        }
    }
}
