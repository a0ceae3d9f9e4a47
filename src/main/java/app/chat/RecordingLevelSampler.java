package app.chat;

import android.media.MediaRecorder;
import android.widget.TextView;

/**
 * Kind 10: the level sampler of a voice recording. About ten times a second, while a recorder
 * runs, it shifts the current input level into ChatActivity.waveformLevels, redraws the waveform
 * and updates the timer. stopRecording removes it from recordingHandler.
 */
public final class RecordingLevelSampler implements Runnable {
    public final int kind;
    public final ChatActivity chat;

    public RecordingLevelSampler(int kind, ChatActivity chat) {
        this.kind = kind;
        this.chat = chat;
    }

    @Override
    public final void run() {
        MediaRecorder recorder = ChatActivity.recorder;
        if (recorder == null) {
            return;
        }
        // getMaxAmplitude is the peak since the last call, 0 to 32767. The square root lifts
        // quiet speech, and 0.08 is the idle baseline that stopRecording restores.
        float level;
        try {
            level = (float) Math.sqrt(recorder.getMaxAmplitude() / 32767.0);
        } catch (RuntimeException e) {
            level = 0.0f;
        }
        level = Math.max(0.08f, Math.min(1.0f, level));
        float[] levels = ChatActivity.waveformLevels;
        System.arraycopy(levels, 1, levels, 0, levels.length - 1);
        levels[levels.length - 1] = level;
        WaveformView view = ChatActivity.waveformView;
        if (view != null) {
            System.arraycopy(levels, 0, view.levels, 0, Math.min(levels.length, view.levels.length));
            view.invalidate();
        }
        TextView timer = ChatActivity.recordingTimerView;
        if (timer != null) {
            timer.setText(ChatActivity.formatDuration(System.currentTimeMillis() - ChatActivity.recordingStartedAt));
        }
        ChatActivity.recordingHandler.postDelayed(this, 100L);
    }
}
