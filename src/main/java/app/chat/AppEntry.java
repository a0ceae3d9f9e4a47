/*
 * Immutable value record describing an app by id, name, description and url. Equality, hashing and
 * the text form all use exactly these four fields, so two entries with equal strings are
 * interchangeable as set members or map keys.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class AppEntry {
    public final String description;
    public final String id;
    public final String name;
    public final String url;

    /**
     * Each argument is checked for null before any field is set, so a null throws here and every
     * field is non-null afterwards, which hashCode relies on.
     */
    public AppEntry(String id, String name, String description, String url) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(url, "url");
        this.id = id;
        this.name = name;
        this.description = description;
        this.url = url;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AppEntry)) {
            return false;
        }
        AppEntry appEntry = (AppEntry) other;
        return Intrinsics.areEqual(this.id, appEntry.id) && Intrinsics.areEqual(this.name, appEntry.name) && Intrinsics.areEqual(this.description, appEntry.description) && Intrinsics.areEqual(this.url, appEntry.url);
    }

    @Override
    public final int hashCode() {
        // Combines the fields in the order id, name, description, url with the usual 31
        // multiplier, so entries that are equal under equals hash alike.
        return this.url.hashCode() + ((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.description.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("App(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", description=");
        sb.append(this.description);
        sb.append(", url=");
        return sb.append(this.url).append(")").toString();
    }
}
