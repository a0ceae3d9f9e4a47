/*
 * Text watcher for the chat search field. After each edit it stores the field's text in
 * ChatActivity.searchQuery and reopens the current chat so the shown messages follow the new
 * query; only afterTextChanged does any work.
 */
package app.chat;

import android.text.Editable;
import android.text.TextWatcher;
import kotlin.jvm.internal.Intrinsics;

public final class SearchTextWatcher implements TextWatcher {
    public final /* synthetic */ ChatActivity chat;

    public final /* synthetic */ String peerId;

    public final /* synthetic */ String titleName;

    public SearchTextWatcher(ChatActivity chatScreen, String peerId, String titleName) {
        this.chat = chatScreen;
        this.peerId = peerId;
        this.titleName = titleName;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        String query;
        if (editable != null) {
            query = editable.toString();
        } else {
            query = null;
        }
        // A null editable becomes the empty string, the same value the clear button writes.
        if (query == null) {
            query = "";
        }
        // Skips openChat when the edit leaves the text equal to the stored query, such as
        // replacing text with identical text, so the chat is not rebuilt for nothing.
        if (Intrinsics.areEqual(query, ChatActivity.searchQuery)) {
            return;
        }
        ChatActivity.searchQuery = query;
        this.chat.openChat(this.peerId, this.titleName, false);
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
