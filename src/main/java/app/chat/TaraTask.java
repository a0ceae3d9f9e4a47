/*
 * A no-argument callback that acts on one QR item in the QR hub, chosen by kind. Kind 0 starts
 * background preparation on a new thread. Kind 1 selects the item into the hub's shared static
 * state, and any other value asks for confirmation before deletion. The two-argument constructor
 * fixes kind at 1.
 */
package app.chat;

import androidx.appcompat.app.AlertDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class TaraTask extends Lambda implements Function0 {
    public final int kind;

    public final HubBuilder owner;

    public final BaobabQrItem data;

    public TaraTask(HubBuilder hubBuilder, BaobabQrItem baobabQrItem, int kind) {
        super(0);
        this.kind = kind;
        this.owner = hubBuilder;
        this.data = baobabQrItem;
    }

    public TaraTask(BaobabQrItem baobabQrItem, HubBuilder hubBuilder) {
        super(0);
        this.kind = 1;
        this.data = baobabQrItem;
        this.owner = hubBuilder;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        // All three branches run the same execute, and the switch only returns Unit.
        switch (this.kind) {
            case 0:
                execute();
                return unit;
            case 1:
                execute();
                return unit;
            default:
                execute();
                return unit;
        }
    }

    public final void execute() {
        int kind = this.kind;
        HubBuilder hubBuilder = this.owner;
        BaobabQrItem baobabQrItem = this.data;
        switch (kind) {
            case 0:
                String itemId = baobabQrItem.id;
                hubBuilder.showToast("Préparation Tara…");
                // Only the item id is handed to the worker, and the toast appears first, on the
                // calling thread.
                new Thread(new PairRunnable(hubBuilder, 24, itemId)).start();
                return;
            case 1:
                QrHubCompanion companion = HubBuilder.companion;
                String selectedId = baobabQrItem.id;
                companion.getClass();
                // These fields are static on HubBuilder, so the selection is shared by every
                // HubBuilder instance until it is replaced.
                HubBuilder.selectedId = selectedId;
                String title = baobabQrItem.title;
                Intrinsics.checkNotNullParameter(title, "<set-?>");
                HubBuilder.statusText = title;
                String targetUrl = baobabQrItem.targetUrl;
                Intrinsics.checkNotNullParameter(targetUrl, "<set-?>");
                HubBuilder.errorText = targetUrl;
                HubBuilder.defaults = QrStyle.copy(baobabQrItem.style, null, 131071);
                // The refresh runs last, after every shared field has been set.
                hubBuilder.onRefresh.invoke();
                return;
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(hubBuilder.activity);
                builder.setMessage("Supprimer « " + baobabQrItem.title + " » ?");
                // Deletion happens only through the "Supprimer" button, via ClickHandler2
                // kind 5. "Annuler" has no listener.
                builder.setPositiveButton("Supprimer", new ClickHandler2(hubBuilder, 5, baobabQrItem));
                builder.setNegativeButton("Annuler", null);
                builder.show();
                return;
        }
    }
}
