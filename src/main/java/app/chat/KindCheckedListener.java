/*
 * Checkbox listener for one BrowsingDataType. Each toggle stores the checked state in the selected
 * map passed in, then calls BrowserActivity.updateClearTotal with that map, the size map and the
 * total view so the displayed total reflects the new selection.
 */
package app.chat;

import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class KindCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final Map selected;
    public final BrowsingDataType kind;
    public final TextView totalView;
    public final BrowserActivity activity;
    public final Map sizes;

    public KindCheckedListener(LinkedHashMap selected, BrowsingDataType kind, TextView totalView, BrowserActivity activity, Map sizes) {
        this.selected = selected;
        this.kind = kind;
        this.totalView = totalView;
        this.activity = activity;
        this.sizes = sizes;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        Map selected = this.selected;
        // Each captured value is checked for null before use; a null one throws before the map is
        // touched.
        Intrinsics.checkNotNullParameter(selected, "$selected");
        BrowsingDataType kind = this.kind;
        Intrinsics.checkNotNullParameter(kind, "$kind");
        TextView totalView = this.totalView;
        Intrinsics.checkNotNullParameter(totalView, "$totalView");
        BrowserActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Map sizes = this.sizes;
        Intrinsics.checkNotNullParameter(sizes, "$sizes");
        Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
        // put replaces any earlier state for this kind, so the map always holds the latest checked
        // value, whether true or false.
        selected.put(kind, checked);
        BrowserActivity.updateClearTotal(selected, totalView, activity, sizes);
    }
}
