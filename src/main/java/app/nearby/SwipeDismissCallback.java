package app.nearby;

public final class SwipeDismissCallback {
    public Object helper;

    public /* synthetic */ SwipeDismissCallback(Object helper) {
        this.helper = helper;
    }
}
