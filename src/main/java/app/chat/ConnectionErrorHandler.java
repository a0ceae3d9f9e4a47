/*
 * Failure callback for a connection request to one endpoint. It first removes the endpoint from
 * the controller's requested set. It then either adds the endpoint to connectedEndpoints or
 * schedules a retry that carries the failure message.
 */
package app.chat;

import com.google.android.gms.tasks.OnFailureListener;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionErrorHandler implements OnFailureListener {
    public final Mesh controller;
    public final String endpointId;

    public ConnectionErrorHandler(Mesh nearbyController, String endpointId) {
        this.controller = nearbyController;
        this.endpointId = endpointId;
    }

    @Override
    public final void onFailure(Exception e) {
        Mesh controller = this.controller;
        Intrinsics.checkNotNullParameter(controller, "this$0");
        String endpointId = this.endpointId;
        Intrinsics.checkNotNullParameter(endpointId, "$endpointId");
        controller.requested.remove(endpointId);
        String message = e.getMessage();
        // A null message becomes empty, so neither marker below matches and a retry is scheduled.
        if (message == null) {
            message = "";
        }
        // An "already connected" failure counts as a live connection
        if (!StringsKt.contains(message, "8003", false) && !StringsKt.contains(message, "ALREADY_CONNECTED", true)) {
            controller.scheduleConnectRetry(endpointId, message);
        } else {
            controller.connectedEndpoints.add(endpointId);
        }
    }
}
