/*
 * Void-result success callback whose kind picks the effect on the Mesh. Kind 0 marks it active,
 * reports it is visible, reschedules the restart task 4 s ahead and, if the mesh is started but
 * not scanning, posts TargetRunnable kind 7 after 450 ms. Any other kind marks it scanning and
 * reports that.
 */
package app.chat;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ScanStartLambda extends Lambda implements Function1 {
    public final int kind;
    public final Mesh owner;

    public /* synthetic */ ScanStartLambda(Mesh controller, int kind) {
        super(1);
        this.kind = kind;
        this.owner = controller;
    }

    public final void refresh() {
        int kind = this.kind;
        Mesh controller = this.owner;
        switch (kind) {
            case 0:
                controller.active = true;
                controller.listener.onConnected("Joignable — visible Nearby…");
                Handler handler = controller.handler;
                MeshKeepAliveTask restartTask = controller.restartTask;
                // Removing before posting leaves at most one pending restart, so repeated
                // successes push it back instead of stacking runs.
                handler.removeCallbacks(restartTask);
                handler.postDelayed(restartTask, 4000L);
                // Only started meshes that are not yet scanning get the follow-up task; otherwise
                // nothing more is posted.
                if (controller.started && controller.started && !controller.scanning) {
                    handler.postDelayed(new TargetRunnable(7, controller), 450L);
                    return;
                }
                return;
            default:
                controller.scanning = true;
                controller.listener.onConnected("Scan de l’entourage…");
                return;
        }
    }

    @Override
    public final Object invoke(Object result) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                Void advertisingResult = (Void) result;
                refresh();
                return unit;
            default:
                Void discoveryResult = (Void) result;
                refresh();
                return unit;
        }
    }
}
