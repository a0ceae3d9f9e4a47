/*
 * Immutable value record of a history item with id, title and url; equals, hashCode and toString
 * all cover the three fields.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryEntry {
    public final String id;
    public final String title;
    public final String url;

    /**
     * All three arguments are checked for null, so a null throws here and hashCode can call each
     * field's hashCode without a check.
     */
    public HistoryEntry(String id, String title, String url) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(url, "url");
        this.id = id;
        this.title = title;
        this.url = url;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof HistoryEntry)) {
            return false;
        }
        HistoryEntry historyEntry = (HistoryEntry) obj;
        return Intrinsics.areEqual(this.id, historyEntry.id) && Intrinsics.areEqual(this.title, historyEntry.title) && Intrinsics.areEqual(this.url, historyEntry.url);
    }

    @Override
    public final int hashCode() {
        // Computed as (id*31 + title)*31 + url, the usual field-ordered combination, consistent
        // with equals.
        return this.url.hashCode() + (this.id.hashCode() * 31 + this.title.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HistoryEntry(id=");
        sb.append(this.id);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", url=");
        return sb.append(this.url).append(")").toString();
    }
}
