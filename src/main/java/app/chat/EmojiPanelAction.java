/*
 * Runs one of two actions chosen by mode. Mode 0 opens a dialog of emoji buttons built from
 * ChatActivity.emojiPalette, and any other mode saves the URL typed in the text field to the
 * store's preferences and shows a toast. invoke only forwards to perform, which makes the switch.
 * Each emoji button is wired to the same text field that the second action reads.
 */
package app.chat;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class EmojiPanelAction extends Lambda implements Function0 {
    public final ChatActivity owner;

    public final EditText urlField;

    public EmojiPanelAction(ChatActivity chatScreen, EditText editText, int mode) {
        super(0);
        this.mode = mode;
        this.owner = chatScreen;
        this.urlField = editText;
    }

    @Override
    public final Object invoke() {
        // Both branches call perform, so the choice between the two actions is made only there.
        switch (this.mode) {
            case 0:
                perform();
                return Unit.INSTANCE;
            default:
                perform();
                return Unit.INSTANCE;
        }
    }

    public final int mode;

    public final void perform() {
        int mode = this.mode;
        EditText editText = this.urlField;
        ChatActivity chatScreen = this.owner;
        switch (mode) {
            case 0: {
                chatScreen.getClass();
                AppCompatActivity activity = chatScreen.activity;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                float density = chatScreen.density;
                // Padding is given in dp and scaled by screen density: at density 2.5, the values
                // 12 and 8 become 30 and 20 pixels.
                int horizontal = (int) (12 * density);
                int vertical = (int) (8 * density);
                layout.setPadding(horizontal, vertical, horizontal, vertical);
                List list = ChatActivity.emojiPalette;
                // Split the emoji list into rows of 8. The last row holds the remainder, and an
                // empty list gives no rows, so the dialog shows an empty panel.
                List result = CollectionsKt.chunked(list, 8);
                Iterator rowIterator = result.iterator();
                while (true) {
                    if (!rowIterator.hasNext()) {
                        // Reached only once every row has been added, so the dialog is built after
                        // the whole panel exists; the ScrollView lets a long palette scroll.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(chatScreen.activity);
                        dialogBuilder.setTitle("Emoji");
                        ScrollView scrollView = new ScrollView(chatScreen.activity);
                        scrollView.addView(layout);
                        dialogBuilder.setView(scrollView);
                        // A null listener means OK only closes the dialog.
                        dialogBuilder.setPositiveButton("OK", null);
                        dialogBuilder.show();
                        return;
                    }
                    List<String> emojis = (List) rowIterator.next();
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    for (final String emoji : emojis) {
                        Button button = new Button(activity);
                        button.setText(emoji);
                        button.setAllCaps(false);
                        button.setTextSize(20.0f);
                        // Each button gets a ClickHandler over the shared text field and its own
                        // emoji.
                        button.setOnClickListener(new ClickHandler(editText, 2, emoji));
                        row.addView(button);
                    }
                    layout.addView(row);
                }
            }
            default:
                NearStore nearStore = chatScreen.store;
                String url = editText.getText().toString();
                nearStore.getClass();
                Intrinsics.checkNotNullParameter(url, "url");
                // Leading and trailing whitespace is trimmed before saving under the "nearApiUrl"
                // key; apply() writes in the background, so the toast shows without waiting for
                // the disk write.
                nearStore.prefs.edit().putString("nearApiUrl", StringsKt.trim(url).toString()).apply();
                chatScreen.showToast("URL enregistrée");
                return;
        }
    }
}
