/*
 * Dialog click listener that sends a decline to one of two NearActivity handlers. The handler is
 * chosen by the action code fixed at construction, and the dialog and clicked button index are
 * passed through unchanged.
 */
package app.chat;

import android.content.DialogInterface;

import com.nordevex.baobab.NearActivity;

public final class CallDeclineClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final NearActivity activity;

    /**
     * The action code is stored as given and is never checked, so any non-zero value takes the
     * cloud branch.
     */
    public CallDeclineClickListener(NearActivity nearActivity, int action) {
        this.action = action;
        this.activity = nearActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        // "Refuser": 0 declines the mesh call, anything else the cloud (Internet) call
        if (action != 0) {
            NearActivity.onCloudCallDeclined(this.activity, dialogInterface, which);
        } else {
            NearActivity.onMeshCallDeclined(this.activity, dialogInterface, which);
        }
    }
}
