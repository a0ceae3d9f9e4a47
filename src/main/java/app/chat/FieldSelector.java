/*
 * A one-argument function whose kind selects what it does with its argument. Kinds 0 to 3 return a
 * Boolean telling whether a field equals expected: a HistoryEntry's url, the String itself, a
 * BaobabQrItem's id, or a ReceiptRecord's receiptId. Any other kind returns expected prefixed to
 * the given line. The Boolean kinds fit use as a predicate when searching or filtering lists.
 */
package app.chat;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class FieldSelector extends Lambda implements Function1 {
    public final int kind;

    public final String expected;

    public FieldSelector(String expected, int kind) {
        // Arity 1 matches Function1.
        super(1);
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public final Object invoke(Object arg) {
        int kind = this.kind;
        String expected = this.expected;
        switch (kind) {
            case 0:
                HistoryEntry historyEntry = (HistoryEntry) arg;
                Intrinsics.checkNotNullParameter(historyEntry, "it");
                // areEqual is null-safe, so a null url matches only a null expected.
                return Boolean.valueOf(Intrinsics.areEqual(historyEntry.url, expected));
            case 1:
                String candidate = (String) arg;
                Intrinsics.checkNotNullParameter(candidate, "it");
                return Boolean.valueOf(Intrinsics.areEqual(candidate, expected));
            case 2:
                BaobabQrItem baobabQrItem = (BaobabQrItem) arg;
                Intrinsics.checkNotNullParameter(baobabQrItem, "it");
                return Boolean.valueOf(Intrinsics.areEqual(baobabQrItem.id, expected));
            case 3:
                ReceiptRecord receiptRecord = (ReceiptRecord) arg;
                Intrinsics.checkNotNullParameter(receiptRecord, "it");
                return Boolean.valueOf(Intrinsics.areEqual(receiptRecord.receiptId, expected));
            default:
                String line = (String) arg;
                Intrinsics.checkNotNullParameter(line, "line");
                // For example, expected "> " and line "abc" give "> abc".
                return expected + line;
        }
    }
}
