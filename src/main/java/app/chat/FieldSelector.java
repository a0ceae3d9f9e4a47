package app.chat;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/**
 * Function picked by kind. Kinds 0 to 3 compare one value against expected and return a Boolean.
 * Any other kind returns a String built from expected and the argument.
 */
public final class FieldSelector extends Lambda implements Function1 {
    public final int kind;

    public final String expected;

    public FieldSelector(String str, int i) {
        super(1);
        this.kind = i;
        this.expected = str;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        String str = this.expected;
        switch (i) {
            case 0:
                HistoryEntry historyEntry = (HistoryEntry) obj;
                Intrinsics.checkNotNullParameter(historyEntry, "it");
                return Boolean.valueOf(Intrinsics.areEqual(historyEntry.url, str));
            case 1:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "it");
                return Boolean.valueOf(Intrinsics.areEqual(str2, str));
            case 2:
                BaobabQrItem baobabQrItem = (BaobabQrItem) obj;
                Intrinsics.checkNotNullParameter(baobabQrItem, "it");
                return Boolean.valueOf(Intrinsics.areEqual(baobabQrItem.id, str));
            case 3:
                ReceiptRecord receiptRecord = (ReceiptRecord) obj;
                Intrinsics.checkNotNullParameter(receiptRecord, "it");
                return Boolean.valueOf(Intrinsics.areEqual(receiptRecord.receiptId, str));
            // This kind returns a String, not a Boolean. Callers must know which kind they built.
            // The result is expected followed by line, for example "> " and "hi" give "> hi".
            default:
                String str3 = (String) obj;
                Intrinsics.checkNotNullParameter(str3, "line");
                return str + str3;
        }
    }
}
