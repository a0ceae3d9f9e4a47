/*
 * Immutable value holding a bookmark's id, title and URL, all required to be non-null when
 * constructed. Equality, hashing and the text form are all derived from those three strings in
 * that order, so two instances with equal strings compare equal and hash alike.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class BookmarkDto {
    public final String id;
    public final String title;
    public final String url;

    /**
     * Each argument is checked before any field is assigned, so a null argument throws and no
     * partly built object escapes.
     */
    public BookmarkDto(String id, String title, String url) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        this.id = id;
        this.title = title;
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BookmarkDto)) {
            return false;
        }
        BookmarkDto bookmarkDto = (BookmarkDto) obj;
        return Intrinsics.areEqual(this.id, bookmarkDto.id) && Intrinsics.areEqual(this.title, bookmarkDto.title) && Intrinsics.areEqual(this.url, bookmarkDto.url);
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as 31*(31*id + title) + url; for example, field hashes 1, 2 and 3
        // give (31+2)*31+3 = 1026.
        int hashCode = this.id.hashCode() * 31;
        int combined = (hashCode + this.title.hashCode()) * 31;
        return this.url.hashCode() + combined;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BookmarkDto(id=").append(this.id).append(", title=").append(this.title).append(", url=").append(this.url).append(")");
        return sb.toString();
    }
}
