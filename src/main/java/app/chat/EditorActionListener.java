/*
 * Handles the editor action of one of two browser text fields. Kind 0 runs find-in-page, and any
 * other kind navigates to the address bar's text. Each field reacts either to its IME action or to
 * a hardware Enter key-down event. Returning true consumes the event; otherwise the default
 * handling goes on.
 */
package app.chat;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import kotlin.jvm.internal.Intrinsics;

public final class EditorActionListener implements TextView.OnEditorActionListener {

    public final int kind;

    public final BrowserActivity activity;

    public EditorActionListener(BrowserActivity browserActivity, int kind) {
        this.kind = kind;
        this.activity = browserActivity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        int kind = this.kind;
        // Stays false for any other action and for key-up events. That lets the view apply its own
        // handling, so an Enter press fires only once, on key down.
        boolean handled = false;
        BrowserActivity browserActivity = this.activity;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // 3 = IME search action, 66 = Enter key, 0 = key down
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    browserActivity.findInPage();
                    handled = true;
                }
                return handled;
            default:
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                // 2 = IME go action, 66 = Enter key, 0 = key down
                if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    // Reads the browser's addressBar field rather than the view passed in, so it
                    // navigates to what that field holds.
                    EditText editText = browserActivity.addressBar;
                    // addressBar is set later than construction, and reaching this before it is
                    // set throws instead of navigating.
                    if (editText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("addressBar");
                        throw null;
                    }
                    browserActivity.navigate(editText.getText().toString(), true);
                    handled = true;
                }
                return handled;
        }
    }
}
