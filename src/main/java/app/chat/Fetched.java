/*
 * Holds a downloaded body as bytes with its MIME type, with field-by-field equals, hashCode and
 * toString.
 */
package app.chat;

import androidx.annotation.NonNull;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;

/** Contenu téléchargé et son type MIME. */
public final class Fetched {
    @NonNull
    public final byte[] body;
    @NotNull
    public final String contentType;

    public Fetched(@NonNull byte[] body, @NotNull String contentType) {
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(contentType, "contentType");
        this.body = body;
        this.contentType = contentType;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Fetched)) {
            return false;
        }
        Fetched other = (Fetched) o;
        // areEqual falls back to the array's own equals, which is identity, so two instances
        // holding the same bytes in separate arrays are unequal even though hashCode, built from
        // the contents, gives them the same value.
        if (!Intrinsics.areEqual(body, other.body)) {
            return false;
        }
        if (!Intrinsics.areEqual(contentType, other.contentType)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(body) * 31;
        return contentType.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Arrays.toString writes out every byte, so the text grows with the body size.
        return "Fetched(body=" + Arrays.toString(body) + ", contentType=" + contentType + ")";
    }
}
