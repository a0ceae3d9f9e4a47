/*
 * Reset action on HubBuilder's static state: depending on kind, it removes the logo from the
 * defaults, resets selection, texts and style, or drops logo or logoPath. Each kind then asks the
 * owner to refresh. The fields are static, so a reset is seen by every HubBuilder, not only by
 * owner.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ClearStateTask extends Lambda implements Function0 {
    public final int kind;
    public final HubBuilder owner;

    public ClearStateTask(HubBuilder owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Every kind goes through clearField and returns Unit; the choice of what to clear is made
     * there.
     */
    @Override public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                clearField();
                return unit;
            case 1:
                clearField();
                return unit;
            case 2:
                clearField();
                return unit;
            default:
                clearField();
                return unit;
        }
    }

    public final void clearField() {
        int kind = this.kind;
        HubBuilder owner = this.owner;
        switch (kind) {
            case 0:
                {
                    HubBuilder.companion.getClass();
                    HubBuilder.defaults.logoDataUrl = null;
                    // clearSelection and the refresh run only after the defaults lose their logo,
                    // so the redraw reflects that change.
                    owner.clearSelection();
                    owner.onRefresh.invoke();
                    return;
                }
            case 1:
                {
                    HubBuilder.companion.getClass();
                    HubBuilder.selectedId = null;
                    HubBuilder.statusText = "";
                    HubBuilder.errorText = "";
                    // Replaces the defaults with a newly built QrStyle rather than editing the old
                    // one, so anything still holding the previous object keeps its values.
                    HubBuilder.defaults = new QrStyle(null, null, null, null, 0, null, null, null, null, null, 0.0, null, 0.0, 0.0, false, null, 0.0, 131071, null);
                    owner.onRefresh.invoke();
                    return;
                }
            case 2:
                {
                    HubBuilder.companion.getClass();
                    HubBuilder.logo = null;
                    owner.onRefresh.invoke();
                    return;
                }
            default:
                {
                    HubBuilder.companion.getClass();
                    HubBuilder.logoPath = null;
                    owner.onRefresh.invoke();
                    return;
                }
        }
    }
}
