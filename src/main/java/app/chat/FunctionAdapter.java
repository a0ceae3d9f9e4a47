/*
 * Adapts a two-argument function to java.util.function.BiFunction and casts each result to
 * PendingChatChunk.
 */
package app.chat;

import java.util.function.BiFunction;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class FunctionAdapter implements BiFunction {
    public final Function2 function;

    public FunctionAdapter(SessionFactoryLambda chunkMergeFunction) {
        this.function = chunkMergeFunction;
    }

    @Override
    public final Object apply(Object key, Object chunk) {
        Function2 mergeFunction = this.function;
        Intrinsics.checkNotNullParameter(mergeFunction, "$tmp0");
        // A result of any other type makes the cast throw ClassCastException, while a null result
        // passes through.
        return (PendingChatChunk) mergeFunction.invoke(key, chunk);
    }
}
