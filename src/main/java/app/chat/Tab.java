/*
 * Describes one browser tab: a fixed id and private flag, plus a mutable url and title. The masked
 * constructor fills defaults for flagged fields, and the no-argument constructor flags all four.
 */
package app.chat;

import java.util.UUID;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Tab {

    public final String id;

    /**
     * url and title are mutable and part of equals and hashCode, so changing either changes the
     * tab's hash.
     */
    public String url;

    public String title;
    public final boolean isPrivate;

    public Tab() {
        this(null, null, null, false, 15, null);
    }

    public Tab(String id, String url, String title, boolean isPrivate) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(title, "title");
        this.id = id;
        this.url = url;
        this.title = title;
        this.isPrivate = isPrivate;
    }

    public Tab(String id, String url, String title, boolean isPrivate, int mask, DefaultConstructorMarker defaultArgsMarker) {
        // Bits 1, 2, 4 and 8 select defaults for id, url, title and isPrivate. For example, mask 8
        // keeps the given id, url and title and makes the tab non-private.
        this((mask & 1) != 0 ? UUID.randomUUID().toString() : id, (mask & 2) != 0 ? "baobab://newtab" : url, (mask & 4) != 0 ? "Nouvel onglet" : title, (mask & 8) != 0 ? false : isPrivate);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Tab)) {
            return false;
        }
        Tab tab = (Tab) other;
        if (!Intrinsics.areEqual(this.id, tab.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, tab.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, tab.title)) {
            return false;
        }
        return this.isPrivate == tab.isPrivate;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.isPrivate) +
                ((this.id.hashCode() * 31 + this.url.hashCode()) * 31 + this.title.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "Tab(id=" + this.id + ", url=" + this.url + ", title=" + this.title + ", isPrivate=" + this.isPrivate + ")";
    }
}
