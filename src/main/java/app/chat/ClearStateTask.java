package app.chat;

/**
 * a() runs clearField for every kind. The kind picks which HubBuilder state is reset, and each
 * reset ends with a refresh.
 */
public final class ClearStateTask extends n3.h_2 implements m3.a_2 {
    public final int kind;
    public final HubBuilder owner;

    public ClearStateTask(HubBuilder owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final Object a() {
        z2.k_2 unit = z2.k_2.a;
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
                    // Removes the logo from the default style and clears the current selection.
                    HubBuilder.defaults.logoDataUrl = null;
                    owner.clearSelection();
                    owner.onRefresh.a();
                    return;
                }
            case 1:
                {
                    HubBuilder.companion.getClass();
                    // Full reset. With selectedId null, the next save in QrSaveTask creates a new
                    // item instead of updating one.
                    HubBuilder.selectedId = null;
                    HubBuilder.statusText = "";
                    HubBuilder.errorText = "";
                    HubBuilder.defaults = new QrStyle(null, null, null, null, 0, null, null, null, null, null, 0.0, null, 0.0, 0.0, false, null, 0.0, 131071, null);
                    owner.onRefresh.a();
                    return;
                }
            case 2:
                {
                    HubBuilder.companion.getClass();
                    // Clears only the logo. The default kind clears only logoPath.
                    HubBuilder.logo = null;
                    owner.onRefresh.a();
                    return;
                }
            default:
                {
                    HubBuilder.companion.getClass();
                    HubBuilder.logoPath = null;
                    owner.onRefresh.a();
                    return;
                }
        }
    }
}
