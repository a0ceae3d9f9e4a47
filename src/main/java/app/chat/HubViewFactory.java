package app.chat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Builds hub views in code. Every size passes through dp, so layouts scale with screen density.
 */
public final class HubViewFactory {

    public final Activity activity;

    public final LinearLayout hubContent;

    public final HubStore store;

    public final Function0 onPickFolder;
    public final Function0 onRefresh;
    public final int colorBackground;
    public final int colorText;
    public final int colorAccent;
    public final int colorMuted;

    /**
     * Starts as the empty list, so readers never see null before the first assignment.
     */
    public List entries = EmptyList.INSTANCE;

    public HubViewFactory(Activity activity, LinearLayout linearLayout, HubStore hubStore, Function0 function0, Function0 function02) {
        this.activity = activity;
        this.hubContent = linearLayout;
        this.store = hubStore;
        this.onPickFolder = function0;
        this.onRefresh = function02;
        this.colorBackground = Color.parseColor("#EEF3EC");
        this.colorText = Color.parseColor("#1C2820");
        this.colorAccent = Color.parseColor("#C9953A");
        this.colorMuted = Color.parseColor("#5A6A5F");
    }

    /**
     * i is the background color, and 0 means no background drawable is set. i2 is the text color.
     */
    public final TextView button(String str, int i, int i2, Function0 action) {
        TextView textView = new TextView(this.activity);
        textView.setText(str);
        textView.setTextSize(15.0f);
        textView.setTextColor(i2);
        textView.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (i != 0) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(i);
            gradientDrawable.setCornerRadius((float) dp(12));
            textView.setBackground(gradientDrawable);
        }
        textView.setOnClickListener(new ActionClickListener(action, 3));
        return textView;
    }

    /**
     * Truncates toward zero. For example, 12 dp at density 2.625 is 31.5, which gives 31 px.
     */
    public final int dp(int i) {
        return (int) (((float) i) * this.activity.getResources().getDisplayMetrics().density);
    }

    public final TextView label(String str, float f2, boolean z, int i) {
        TextView textView = new TextView(this.activity);
        textView.setText(str);
        textView.setTextSize(f2);
        textView.setTextColor(i);
        textView.setTypeface(z ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // 8388611 is Gravity.START, so alignment follows the layout direction.
        textView.setGravity(8388611);
        return textView;
    }

    public final View spacer(int i) {
        View view = new View(this.activity);
        // Width -1 is MATCH_PARENT, so the spacer spans the full width and is i dp tall.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(i)));
        return view;
    }

    /**
     * Vertical, white (-1) card with 14 dp corners. action fills it before it is returned.
     */
    public final LinearLayout card(Function1 action) {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(-1);
        gradientDrawable.setCornerRadius((float) dp(14));
        linearLayout.setBackground(gradientDrawable);
        action.invoke(linearLayout);
        return linearLayout;
    }
}
