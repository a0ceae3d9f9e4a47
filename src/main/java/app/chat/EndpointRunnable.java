package app.chat;

/**
 * A delayed mesh step for one id. Kind 0: the ack check of a sent message (retryPendingSend).
 * Kinds 1 (a retry after a failed link) and 2 (a newly found endpoint): request the connection.
 */
public final class EndpointRunnable implements Runnable {
    public final Mesh mesh;
    public final String id;
    public final int kind;

    public EndpointRunnable(Mesh mesh, String id, int kind) {
        this.mesh = mesh;
        this.id = id;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                mesh.retryPendingSend(id);
                return;
            default:
                Mesh.requestConnection(mesh, id);
                return;
        }
    }
}
