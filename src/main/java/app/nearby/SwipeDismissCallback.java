package app.nearby;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import dismiss.DismissListener;
import drag.ViewDragCallback;

public final class SwipeDismissCallback implements ViewDragCallback, DismissListener {
    public Object helper;

    public /* synthetic */ SwipeDismissCallback(Object helper) {
        this.helper = helper;
    }

    public SwipeDismissCallback(SwipeDismissBehavior swipeDismissBehavior) {
        swipeDismissBehavior.getClass();
        swipeDismissBehavior.f = Math.min(Math.max(0.0f, 0.1f), 1.0f);
        swipeDismissBehavior.g = Math.min(Math.max(0.0f, 0.6f), 1.0f);
        swipeDismissBehavior.d = 0;
    }

    @Override
    public final boolean perform(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.helper;
        if (!swipeDismissBehavior.r(view)) {
            return false;
        }
        boolean rtl = view.getLayoutDirection() == 1;
        int direction = swipeDismissBehavior.d;
        boolean toLeft = (direction == 0 && rtl) || (direction == 1 && !rtl);
        int width = view.getWidth();
        view.offsetLeftAndRight(toLeft ? -width : width);
        view.setAlpha(0.0f);
        swipeDismissBehavior.getClass();
        return true;
    }
}
