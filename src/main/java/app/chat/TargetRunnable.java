package app.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

/**
 * A Runnable with one captured value; kind picks what run() does with it.
 */
public final class TargetRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TargetRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Kind 7 starts Nearby discovery on the mesh, 450 ms after advertising began.
            case 7: {
                Mesh mesh = (Mesh) this.target;
                if (mesh.active && !mesh.scanning) {
                    mesh.startDiscovery();
                }
                return;
            }
            // Kind 8 runs on the main thread and hands a mesh call status to the call listener,
            // with the current state and peer. Without a listener the status is dropped.
            case 8: {
                String msg = (String) this.target;
                Object listener = NearCallController.callListener;
                if (listener != null) {
                    ((NearCallbacks) listener).onPhase(NearCallController.callState, NearCallController.remotePeerId, msg);
                }
                return;
            }
            // Kind 9 gives the focus back to the search field, with the cursor after the text.
            case 9: {
                EditText search = (EditText) this.target;
                search.requestFocus();
                search.setSelection(search.getText().length());
                return;
            }
            // Kind 10 scrolls the conversation to its last message.
            default: {
                ScrollView scroll = (ScrollView) this.target;
                scroll.fullScroll(View.FOCUS_DOWN);
                return;
            }
        }
    }
}
