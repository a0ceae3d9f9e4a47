package app.chat;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A failed Nearby task of the mesh. Kind 0: a payload was not sent. Kind 1: advertising did not
 * start (already advertising counts as started). Kind 2: discovery did not start (already
 * discovering counts as running).
 */
public final class MeshFailureListener implements OnFailureListener {
    public final Mesh mesh;
    public final int kind;

    public MeshFailureListener(Mesh mesh, int kind) {
        this.mesh = mesh;
        this.kind = kind;
    }

    @Override
    public final void onFailure(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : "";
        switch (kind) {
            case 0:
                mesh.listener.onConnected("Envoi : " + Mesh.toFriendlyError(message));
                return;
            case 1:
                mesh.active = message.contains("8001");
                if (!mesh.active) {
                    mesh.listener.onConnected("Visibilité Nearby : " + Mesh.toFriendlyError(message));
                }
                return;
            default:
                mesh.scanning = message.contains("8002");
                if (!mesh.scanning) {
                    mesh.listener.onConnected("Scan : " + Mesh.toFriendlyError(message));
                }
                return;
        }
    }
}
