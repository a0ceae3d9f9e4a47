package app.nearby;

import app.chat.EndpointTracker;
import connection.EndpointCallback;
import tasks.Task;

public final class EndpointActionTask extends Task {
    public final int $r8$classId;
    public final String endpointId;

    public /* synthetic */ EndpointActionTask(String endpointId, int classId) {
        super(0);
        this.$r8$classId = classId;
        this.endpointId = endpointId;
    }

    @Override // tasks.Task
    public final void notifyListener(Object listener) {
        switch (this.$r8$classId) {
            case 0:
                ((EndpointCallback) listener).onConnectionResult(this.endpointId, new SwipeDismissCallback(Resources2.statusOf(13)));
                return;
            case 1:
                ((EndpointCallback) listener).onDisconnected(this.endpointId);
                return;
            default:
                ((EndpointTracker) listener).onEndpointLost(this.endpointId);
                return;
        }
    }
}
