/*
 * Click listener that runs a stored no-argument callback. Every kind, 0 through 8 and any other
 * value, ends in the same invoke, so kind only changes which parameter name a null check would
 * report ("$onToggle" for kind 7, "$onClick" otherwise).
 */
package app.chat;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class KindClickListener implements View.OnClickListener {
    /**
     * Selects the switch branch in onClick; all branches produce the same call.
     */
    public final /* synthetic */ int kind;
    public final Function0 callback;

    public /* synthetic */ KindClickListener(Function0 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        int kind = this.kind;
        Function0 callback = this.callback;
        switch (kind) {
            case 0:
                // A null callback throws here before anything is invoked.
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            case 1:
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            case 3:
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            case 4:
                ChatCompanion companion = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            case 5:
                ChatCompanion companion2 = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            case 6:
                ChatCompanion companion3 = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            case 7:
                ChatCompanion companion4 = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(callback, "$onToggle");
                callback.invoke();
                return;
            case 8:
                ChatCompanion companion5 = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            default:
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
        }
    }
}
