package app.chat;

import android.content.DialogInterface;

import com.nordevex.baobab.NearActivity;

/**
 * Dialog click listener shared by two NearActivity dialogs. The dialog and the clicked button
 * index are passed on unchanged to whichever handler action selects.
 */
public final class CallDeclineClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final NearActivity activity;

    public CallDeclineClickListener(NearActivity nearActivity, int i) {
        this.action = i;
        this.activity = nearActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.action;
        // "Refuser": 0 declines the mesh call, anything else the cloud (Internet) call
        if (i2 != 0) {
            NearActivity.onCloudCallDeclined(this.activity, dialogInterface, i);
        } else {
            NearActivity.onMeshCallDeclined(this.activity, dialogInterface, i);
        }
    }
}
