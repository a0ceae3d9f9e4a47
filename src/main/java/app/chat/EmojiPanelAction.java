package app.chat;

import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/**
 * Two modes: 0 opens the emoji picker dialog, and any other value saves the URL field to the
 * store.
 */
public final class EmojiPanelAction extends n3.h_2 implements m3.a_2 {
    public final ChatScreen owner;

    public final EditText urlField;

    public EmojiPanelAction(ChatScreen chatScreen, EditText editText, int mode) {
        super(0);
        this.mode = mode;
        this.owner = chatScreen;
        this.urlField = editText;
    }

    @Override
    public final Object a() {
        // Both branches do the same thing; perform() chooses the work from the mode.
        switch (this.mode) {
            case 0:
                perform();
                return z2.k_2.a;
            default:
                perform();
                return z2.k_2.a;
        }
    }

    public final int mode;

    public final void perform() {
        int mode = this.mode;
        EditText editText = this.urlField;
        ChatScreen chatScreen = this.owner;
        switch (mode) {
            case 0: {
                chatScreen.getClass();
                f.p_2 activity = chatScreen.activity;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(1);
                float density = chatScreen.density;
                // Padding scales with density. For example, at density 2.0 this is 24 px on the
                // sides and 16 px on top and bottom.
                int horizontal = (int) (12 * density);
                int vertical = (int) (8 * density);
                layout.setPadding(horizontal, vertical, horizontal, vertical);
                List list = ChatScreen.emojiList;
                z2.i_2.m(list, "<this>");
                // Split the emoji list into rows of 8
                ArrayList result;
                if (list instanceof RandomAccess) {
                    int size = list.size();
                    int fullRows = size / 8;
                    // The row count rounds up. For example, 17 emojis give 2 full rows plus 1
                    // extra, so 3 rows.
                    int extraRow = size % 8 == 0 ? 0 : 1;
                    result = new ArrayList<>(fullRows + extraRow);
                    // The start >= 0 check ends the loop if start + 8 overflows int.
                    for (int start = 0; start >= 0 && start < size; start += 8) {
                        // The last row holds the remainder, and no row ever holds more than 8.
                        int count = size - start;
                        if (8 <= count) {
                            count = 8;
                        }
                        ArrayList chunk = new ArrayList<>(count);
                        for (int index = 0; index < count; index++) {
                            chunk.add(list.get(index + start));
                        }
                        result.add(chunk);
                    }
                } else {
                    result = new ArrayList<>();
                    Iterator source = list.iterator();
                    z2.i_2.m(source, "iterator");
                    Iterator chunks;
                    // If there is no fast index access, the list is walked instead. An empty list
                    // gives no rows, so the dialog shows an empty panel.
                    if (!source.hasNext()) {
                        chunks = a3.o.g;
                    } else {
                        a3.v_2 windowed = new a3.v_2(8, 8, source, false, true, null);
                        t3.h_2 builder = new t3.h_2();
                        builder.i = z2.i_2.y(builder, builder, windowed);
                        chunks = builder;
                    }
                    while (chunks.hasNext()) {
                        result.add((List) chunks.next());
                    }
                }
                Iterator rowIterator = result.iterator();
                while (true) {
                    // This is the loop's only exit. The dialog opens only after every row has been
                    // added.
                    if (!rowIterator.hasNext()) {
                        f.l_2 dialogBuilder = new f.l_2(chatScreen.activity);
                        dialogBuilder.i("Emoji");
                        ScrollView scrollView = new ScrollView(chatScreen.activity);
                        // The ScrollView lets long emoji lists scroll inside the dialog.
                        scrollView.addView(layout);
                        dialogBuilder.j(scrollView);
                        dialogBuilder.h("OK", null);
                        dialogBuilder.k();
                        return;
                    }
                    List<String> emojis = (List) rowIterator.next();
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(0);
                    for (final String str : emojis) {
                        Button button = new Button(activity);
                        button.setText(str);
                        button.setAllCaps(false);
                        button.setTextSize(20.0f);
                        // Each button gets its own handler, bound to the edit text and that
                        // button's emoji.
                        button.setOnClickListener(new ClickHandler(editText, 2, str));
                        row.addView(button);
                    }
                    layout.addView(row);
                }
            }
            // Case 0 always returns from inside its loop, so it never falls through to here.
            default:
                NearStore nearStore = chatScreen.store;
                String string = editText.getText().toString();
                nearStore.getClass();
                z2.i_2.m(string, "url");
                // apply() writes the preference asynchronously under "nearApiUrl".
                nearStore.prefs.edit().putString("nearApiUrl", u3.m_2.u1(string).toString()).apply();
                chatScreen.showToast("URL enregistrée");
                return;
        }
    }
}
