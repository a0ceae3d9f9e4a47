/*
 * Routes the answer button of an incoming-call dialog to NearActivity's cloud or mesh accept
 * handler, chosen by the kind fixed at construction.
 */
package app.chat;

import android.content.DialogInterface;

import com.nordevex.baobab.NearActivity;

/**
 * "Décrocher" of NearActivity's incoming-call dialogs. Kind 1 accepts the internet (cloud) call,
 * kind 0 the mesh call; both ask for the microphone first.
 */
public final class CallAnswerClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final NearActivity activity;
    public final String peerUserId;
    public final String name;

    public CallAnswerClickListener(int kind, NearActivity activity, String peerUserId, String name) {
        this.kind = kind;
        this.activity = activity;
        this.peerUserId = peerUserId;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 1:
                // The peer id and name captured at construction go along with the dialog and
                // button index.
                NearActivity.onCloudCallAccepted(this.activity, this.peerUserId, this.name, dialogInterface, i);
                return;
            // Every kind other than 1, not only 0, lands here and answers as a mesh call.
            default:
                NearActivity.onMeshCallAccepted(this.activity, this.peerUserId, this.name, dialogInterface, i);
                return;
        }
    }
}
