/*
 * Writes a toggled chip's state into one of BrowserActivity's search settings and calls
 * saveSearchSettings at once. One class serves both chips, told apart by the mode given to the
 * constructor.
 */
package app.chat;

import android.view.KeyEvent;
import android.widget.CompoundButton;
import kotlin.jvm.internal.Intrinsics;

/**
 * Shared checked-change listener whose action is picked by mode. Modes 0 and 1 need owner to be a
 * BrowserActivity, or the cast throws. Any other mode does nothing.
 */
public final class ChipCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final KeyEvent.Callback owner;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int mode = this.mode;
        KeyEvent.Callback callback = this.owner;
        switch (mode) {
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) callback;
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                // Mode 0 drives httpsOnly and mode 1 drives blockTrackers. In both, the field is
                // assigned before saveSearchSettings runs, so that call sees the new value.
                browserActivity.httpsOnly = isChecked;
                browserActivity.saveSearchSettings();
                return;
            case 1:
                BrowserActivity browserActivity2 = (BrowserActivity) callback;
                Intrinsics.checkNotNullParameter(browserActivity2, "this$0");
                Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
                browserActivity2.blockTrackers = isChecked;
                browserActivity2.saveSearchSettings();
                return;
        }
    }

    /**
     * owner is kept as a plain KeyEvent.Callback and is cast only inside onCheckedChanged.
     */
    public ChipCheckListener(KeyEvent.Callback callback, int mode) {
        this.mode = mode;
        this.owner = callback;
    }
}
