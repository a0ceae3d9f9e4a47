package app.chat;

import android.net.Uri;

import org.jetbrains.annotations.NotNull;

/** Piste musicale (locale ou URL http/https). */
public final class MusicTrack {
    public final String id;
    public final String title;
    @NotNull public final Uri uri;
    /**
     * city is never null here. The defaulting overload passes an empty string instead.
     */
    public final String city;

    public MusicTrack(
            @NotNull String id,
            @NotNull String title,
            @NotNull Uri uri,
            @NotNull String city) {
        z2.i_2.m(id, "id");
        z2.i_2.m(title, "title");
        z2.i_2.m(uri, "uri");
        z2.i_2.m(city, "city");
        this.id = id;
        this.title = title;
        this.uri = uri;
        this.city = city;
    }

    /**
     * Bit 8 of mask replaces city with an empty string. Other bits and marker are ignored.
     */
    public MusicTrack(String id, String title, Uri uri, String city, int mask, n3.e_2 marker) {
        this(id, title, uri, (mask & 8) != 0 ? "" : city);
    }

    /**
     * True for http and https URIs, the remote tracks in the class description.
     */
    public final boolean isHttpUri() {
        return z2.i_2.d(this.uri.getScheme(), "http")
                || z2.i_2.d(this.uri.getScheme(), "https");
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
        if (!z2.i_2.d(id, other.id)) {
            return false;
        }
        if (!z2.i_2.d(title, other.title)) {
            return false;
        }
        if (!z2.i_2.d(uri, other.uri)) {
            return false;
        }
        if (!z2.i_2.d(city, other.city)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash covers the same four fields as equals, in the same order.
        int result = id.hashCode() * 31;
        int withTitle = androidx.activity.p_2.e(title, result, 31);
        int withUri = (uri.hashCode() + withTitle) * 31;
        return city.hashCode() + withUri;
    }

    @Override
    public final String toString() {
        return androidx.activity.p_2.j(new StringBuilder("MusicTrack(id=").append(id).append(", title=").append(title)
                .append(", uri=").append(uri).append(", city="), city, ")");
    }
}
