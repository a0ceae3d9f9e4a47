package app.chat;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Kind 0 gives the composer back its focus and keyboard after the screen was rebuilt. Kind 2 is
 * the recording timer: posted on recordingHandler when a voice note starts, it stops the
 * recording at 60 s (stopRecording then sends it).
 */
public final class ChatRunnable implements Runnable {
    public final ChatActivity chat;
    public final int kind;

    public ChatRunnable(ChatActivity chat, int kind) {
        this.chat = chat;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                EditText input = ChatActivity.composerInput;
                if (input == null) {
                    return;
                }
                input.requestFocus();
                input.setSelection(input.getText().length());
                InputMethodManager imm = (InputMethodManager) this.chat.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            }
            default:
                if (ChatActivity.recorder != null) {
                    this.chat.stopRecording();
                }
                return;
        }
    }
}
