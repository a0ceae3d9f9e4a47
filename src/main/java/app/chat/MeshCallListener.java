package app.chat;

/**
 * The mesh call listener (NearCallController.callListener): it is told every call phase change,
 * with the peer and a status text.
 */
public interface MeshCallListener {
    void onPhase(CallPhase phase, String peerId, String detail);
}
