package app.chat;

/**
 * The mesh keep-alive (kind 9), held in Mesh.restartTask. It runs 4 s after advertising started
 * or discovery stopped, and then every 4 s while the mesh is active.
 */
public final class MeshKeepAliveTask implements Runnable {
    public final int kind;
    public final Mesh mesh;

    public MeshKeepAliveTask(int kind, Mesh mesh) {
        this.kind = kind;
        this.mesh = mesh;
    }

    @Override
    public final void run() {
        Mesh mesh = this.mesh;
        // An inactive mesh (stopAll) ends the loop.
        if (!mesh.active) {
            return;
        }
        // The radar was asked for but discovery is not running: start it again.
        if (mesh.started && !mesh.scanning) {
            mesh.startDiscovery();
        }
        // Endpoints seen but not linked are dialled again. requestConnection skips linked and
        // pending ones, and the ones that gave up after 4 attempts stay out.
        for (String endpointId : mesh.namesById.keySet()) {
            Integer attempts = mesh.attempts.get(endpointId);
            if (attempts == null || attempts <= 4) {
                Mesh.requestConnection(mesh, endpointId);
            }
        }
        mesh.handler.removeCallbacks(this);
        mesh.handler.postDelayed(this, 4000L);
    }
}
