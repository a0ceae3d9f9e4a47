package androidx.activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Result callbacks for connection tests whose result is not used: each does nothing.
 */
public final class IndexedFunction extends Lambda implements Function1 {
    public static final IndexedFunction StatusListener = new IndexedFunction(0);
    public static final IndexedFunction EventListener = new IndexedFunction(1);
    public static final IndexedFunction CompletionListener = new IndexedFunction(2);

    public final int kind;

    public IndexedFunction(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        return Unit.INSTANCE;
    }
}
