/*
 * Copies each tick or untick in a multi-choice dialog into the shared checked array at the clicked
 * index, so the caller reads the final choices from that same array.
 */
package app.chat;

import android.content.DialogInterface;
import kotlin.jvm.internal.Intrinsics;

public final class CheckedItemsListener implements DialogInterface.OnMultiChoiceClickListener {

    public final boolean[] checked;

    public CheckedItemsListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        Intrinsics.checkNotNullParameter(checked, "$checked");
        checked[which] = isChecked;
    }
}
