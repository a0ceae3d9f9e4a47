/*
 * Success variant of Result that wraps one value, which may be null. Equality and hashing depend
 * only on that value.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OkResult<T> extends Result<T> {
    public final T data;

    public OkResult(T t) {
        super((DefaultConstructorMarker) null);
        this.data = t;
    }

    public String toString() {
        return "Ok(data=" + this.data + ")";
    }

    public int hashCode() {
        // Wrapped null hashes to 0, matching how equals treats two null values as equal.
        if (this.data == null) {
            return 0;
        }
        return this.data.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only the wrapped values are compared, so OkResult("a") equals another OkResult("a")
        // whatever type argument each was created with.
        if (!(obj instanceof OkResult)) {
            return false;
        }
        OkResult okResult = (OkResult) obj;
        return Intrinsics.areEqual(this.data, okResult.data);
    }
}
