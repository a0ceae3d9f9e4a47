/*
 * Compute function for a chunk map that keeps an existing PendingChatChunk only if its total
 * equals tag; otherwise it returns a fresh chunk with tag as total and an empty part map.
 */
package app.chat;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class SessionFactoryLambda extends Lambda implements Function2 {
    public final int tag;

    public SessionFactoryLambda(int tag) {
        super(2);
        this.tag = tag;
    }

    @Override
    public final Object invoke(Object rawKey, Object rawChunk) {
        String key = (String) rawKey;
        PendingChatChunk chunk = (PendingChatChunk) rawChunk;
        Intrinsics.checkNotNullParameter(key, "<anonymous parameter 0>");
        // With tag 5 and an existing total of 3, the old entry and its collected parts are
        // replaced. A null chunk also starts fresh.
        if (chunk == null || chunk.total != this.tag) {
            return new PendingChatChunk(this.tag, new ConcurrentHashMap(), 0L, 0, null, 28, null);
        }
        return chunk;
    }
}
