package app.chat;

import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Writes into the caller's selection map, not a copy, so the total always reflects every checkbox.
 */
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
        Map map = this.selected;
        Intrinsics.checkNotNullParameter(map, "$selected");
        BrowsingDataType kind = this.kind;
        Intrinsics.checkNotNullParameter(kind, "$kind");
        TextView textView = this.totalView;
        Intrinsics.checkNotNullParameter(textView, "$totalView");
        BrowserActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Map map2 = this.sizes;
        Intrinsics.checkNotNullParameter(map2, "$sizes");
        Intrinsics.checkNotNullParameter(compoundButton, "<anonymous parameter 0>");
        // The selection must be recorded before the total is recomputed, or the total misses this
        // change.
        map.put(kind, checked);
        BrowserActivity.updateClearTotal(map, textView, activity, map2);
    }
}
