/*
 * Runs when the QR editor's form is confirmed. It first copies the name and url fields into
 * HubBuilder's static statusText and errorText, then acts by kind. Kind 0 hands off to the owner's
 * onPickLogo. Any other kind saves: with a selected id it updates that stored item, and without
 * one it creates a new item at the head of the store. In both cases an invalid link is refused
 * with a toast. The static fields carry the saved values into the later refresh.
 */
package app.chat;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class QrSaveTask extends Lambda implements Function0 {
    public final int kind;
    public final EditText nameField;
    public final EditText urlField;
    public final HubBuilder owner;

    public QrSaveTask(EditText nameField, EditText urlField, HubBuilder owner, int kind) {
        super(0);
        this.kind = kind;
        this.nameField = nameField;
        this.urlField = urlField;
        this.owner = owner;
    }

    /**
     * Both kinds run saveQr, which branches on kind itself.
     */
    @Override public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                saveQr();
                return unit;
            default:
                saveQr();
                return unit;
        }
    }

    public final void saveQr() {
        int kind = this.kind;
        HubBuilder owner = this.owner;
        EditText urlField = this.urlField;
        EditText nameField = this.nameField;
        switch (kind) {
            case 0:
                {
                    QrHubCompanion companion = HubBuilder.companion;
                    String name = nameField.getText().toString();
                    companion.getClass();
                    Intrinsics.checkNotNullParameter(name, "<set-?>");
                    // Field text is stored as typed and untrimmed; trimming and validation happen
                    // only when saving.
                    HubBuilder.statusText = name;
                    String url = urlField.getText().toString();
                    Intrinsics.checkNotNullParameter(url, "<set-?>");
                    HubBuilder.errorText = url;
                    owner.onPickLogo.invoke();
                    return;
                }
            default:
                {
                    QrHubCompanion companion = HubBuilder.companion;
                    String name = nameField.getText().toString();
                    companion.getClass();
                    Intrinsics.checkNotNullParameter(name, "<set-?>");
                    HubBuilder.statusText = name;
                    String url = urlField.getText().toString();
                    Intrinsics.checkNotNullParameter(url, "<set-?>");
                    HubBuilder.errorText = url;
                    // A selected id means edit mode; a null id means create mode.
                    String sel = HubBuilder.selectedId;
                    BaobabQrItem baobabQrItem = null;
                    if (sel != null) {
                        // Linear search for the first item whose id equals the selection. If the
                        // id is no longer in the store, nothing is saved, no toast is shown and no
                        // refresh happens.
                        Iterator it = owner.store.items.iterator();
                        while (true) {
                            if (it.hasNext()) {
                                Object next = it.next();
                                if (Intrinsics.areEqual(((BaobabQrItem) next).id, HubBuilder.selectedId)) {
                                    baobabQrItem = (BaobabQrItem) next;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        BaobabQrItem item = baobabQrItem;
                        if (item == null) return;
                        HubBuilder.companion.getClass();
                        // The link is trimmed and checked as when an item is created.
                        String targetUrl = StringsKt.trim(HubBuilder.errorText).toString();
                        if (!StringsKt.startsWith(targetUrl, "http://", true) && !StringsKt.startsWith(targetUrl, "https://", true)) {
                            owner.showToast("URL invalide (http/https requis)");
                            return;
                        }
                        String title = HubBuilder.statusText;
                        Intrinsics.checkNotNullParameter(title, "<set-?>");
                        // The title is stored untrimmed here, unlike creation, which trims and
                        // shortens it.
                        item.title = title;
                        Intrinsics.checkNotNullParameter(targetUrl, "<set-?>");
                        item.targetUrl = targetUrl;
                        item.style = QrStyle.copy(HubBuilder.defaults, null, 131071);
                        owner.store.save(item);
                        owner.showToast("QR mis \u00e0 jour");
                    } else {
                        QrStore qrStore = owner.store;
                        String title = HubBuilder.statusText;
                        String targetUrl = HubBuilder.errorText;
                        QrStyle style = QrStyle.copy(HubBuilder.defaults, null, 131071);
                        qrStore.getClass();
                        Intrinsics.checkNotNullParameter(title, "title");
                        Intrinsics.checkNotNullParameter(targetUrl, "targetUrl");
                        // Creation repeats the http/https check on the trimmed url; a failure
                        // leaves baobabQrItem null and leads to the toast below.
                        String trimmedUrl = StringsKt.trim(targetUrl).toString();
                        if (StringsKt.startsWith(trimmedUrl, "http://", true) || StringsKt.startsWith(trimmedUrl, "https://", true)) {
                            long now = System.currentTimeMillis();
                            ArrayList digits = new ArrayList<>(10);
                            // Ten random characters drawn from the 16 hex digits form the item's
                            // code, for example "3fa09c1b7e"; joinToString with an empty separator
                            // and no limit concatenates them.
                            for (int k = 1; k <= 10; k++) {
                                digits.add(Character.valueOf("0123456789abcdef".charAt(kotlin.random.Random.Default.nextInt(16))));
                            }
                            String code = CollectionsKt.joinToString(digits, "", "", "", -1, "...", null);
                            // The item id is a random UUID, independent of the short code.
                            String uuid = UUID.randomUUID().toString();
                            String trimmedTitle = StringsKt.trim(title).toString();
                            int titleEmpty = trimmedTitle.length() != 0 ? 0 : 1;
                            String shortTitle = StringsKt.take(titleEmpty != 0 ? trimmedUrl : trimmedTitle, 120);
                            // Expiry is the creation time plus the store's validityMs.
                            long expiry = now + qrStore.validityMs;
                            BaobabQrItem created = new BaobabQrItem(uuid, shortTitle, trimmedUrl, code, "direct", 0L, now, expiry, now, style);
                            // Inserted at index 0 so the newest item comes first, then persisted
                            // at once.
                            qrStore.items.add(0, created);
                            qrStore.persist();
                            baobabQrItem = created;
                        }
                        if (baobabQrItem == null) {
                            owner.showToast("URL invalide (http/https requis)");
                            return;
                        }
                        HubBuilder.companion.getClass();
                        // Selecting the new item switches the form into edit mode, so saving again
                        // updates it instead of creating a duplicate. The fields are refilled with
                        // the stored, trimmed values.
                        HubBuilder.selectedId = baobabQrItem.id;
                        String createdTitle = baobabQrItem.title;
                        Intrinsics.checkNotNullParameter(createdTitle, "<set-?>");
                        HubBuilder.statusText = createdTitle;
                        String createdUrl = baobabQrItem.targetUrl;
                        Intrinsics.checkNotNullParameter(createdUrl, "<set-?>");
                        HubBuilder.errorText = createdUrl;
                        owner.showToast("QR cr\u00e9\u00e9 \u2014 valable 1 an");
                    }
                    // The update and create branches both end here with a refresh; the invalid-url
                    // paths returned earlier without one.
                    owner.onRefresh.invoke();
                    return;
                }
        }
    }
}
