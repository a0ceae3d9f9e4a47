/*
 * Describes one playable track by id, title, URI and city. A second constructor form fills in a
 * default city, and isHttpUri separates http or https URIs from any other scheme. Equality,
 * hashing and toString cover all four fields.
 */
package app.chat;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** Piste musicale (locale ou URL http/https). */
public final class MusicTrack {
    public final String id;
    public final String title;
    @NotNull public final Uri uri;
    public final String city;

    public MusicTrack(
            @NotNull String id,
            @NotNull String title,
            @NotNull Uri uri,
            @NotNull String city) {
        // All four values are checked here, although only uri is annotated on its field, so a null
        // city or title throws.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(uri, "uri");
        Intrinsics.checkNotNullParameter(city, "city");
        this.id = id;
        this.title = title;
        this.uri = uri;
        this.city = city;
    }

    public MusicTrack(String id, String title, Uri uri, String city, int mask, DefaultConstructorMarker marker) {
        // Bit 8 of mask means the city was omitted: mask 8 gives city "" whatever was passed, and
        // mask 0 keeps the argument.
        this(id, title, uri, (mask & 8) != 0 ? "" : city);
    }

    public final boolean isHttpUri() {
        // The scheme must equal "http" or "https" exactly; a URI with no scheme gives null and
        // therefore false.
        return Intrinsics.areEqual(this.uri.getScheme(), "http")
                || Intrinsics.areEqual(this.uri.getScheme(), "https");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MusicTrack)) {
            return false;
        }
        MusicTrack other = (MusicTrack) o;
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(uri, other.uri)) {
            return false;
        }
        if (!Intrinsics.areEqual(city, other.city)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = id.hashCode() * 31;
        int withTitle = (result + title.hashCode()) * 31;
        int withUri = (uri.hashCode() + withTitle) * 31;
        return city.hashCode() + withUri;
    }

    @Override
    public final String toString() {
        return new StringBuilder("MusicTrack(id=").append(id).append(", title=").append(title)
                .append(", uri=").append(uri).append(", city=").append(city).append(")").toString();
    }
}
