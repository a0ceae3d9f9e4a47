/*
 * Maps a seek bar onto the shared logo size ratio in HubBuilder's defaults, and asks its owner to
 * clear the selection and refresh once the drag ends.
 */
package app.chat;

import android.widget.SeekBar;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final HubBuilder owner;

    public SliderChangeListener(HubBuilder owner) {
        this.owner = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made from code are ignored, so setting the bar programmatically never overwrites
        // logoSizeRatio.
        if (!fromUser) return;
        HubBuilder.companion.getClass();
        // Progress 0 gives 0.12 and progress 50 gives 0.62.
        HubBuilder.defaults.logoSizeRatio = progress / 100.0 + 0.12;

    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        // The refresh runs once per drag, on release, not on every progress step.
        HubBuilder owner = this.owner;
        owner.clearSelection();
        owner.onRefresh.invoke();
    }
}
