/*
 * Immutable value record for one game entry, with eight public final fields set once by the
 * constructor. equals, hashCode and toString are built from every field. Two instances are equal
 * exactly when all seven strings are equal and the solo flags match, and hashCode folds the same
 * fields, so equal instances hash alike.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class CowryGame {
    public final String accent;
    public final String id;
    public final String name;
    public final String pack;
    public final String remotePath;
    public final boolean solo;
    public final String tagline;
    public final String url;

    /**
     * Each of the seven string arguments must be non-null; a null one makes its check throw before
     * any field is assigned. solo is a primitive and needs no check.
     */
    public CowryGame(final String id, final String name, final String tagline, final String url, final String remotePath, final boolean solo, final String accent, final String pack) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(tagline, "tagline");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(remotePath, "remotePath");
        Intrinsics.checkNotNullParameter(accent, "accent");
        Intrinsics.checkNotNullParameter(pack, "pack");
        this.id = id;
        this.name = name;
        this.tagline = tagline;
        this.url = url;
        this.remotePath = remotePath;
        this.solo = solo;
        this.accent = accent;
        this.pack = pack;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CowryGame)) {
            return false;
        }
        final CowryGame cowryGame = (CowryGame)o;
        return Intrinsics.areEqual(this.id, cowryGame.id) && Intrinsics.areEqual(this.name, cowryGame.name) && Intrinsics.areEqual(this.tagline, cowryGame.tagline) && Intrinsics.areEqual(this.url, cowryGame.url) && Intrinsics.areEqual(this.remotePath, cowryGame.remotePath) && this.solo == cowryGame.solo && Intrinsics.areEqual(this.accent, cowryGame.accent) && Intrinsics.areEqual(this.pack, cowryGame.pack);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order id, name, tagline, url, remotePath, solo, accent, pack,
        // multiplying the running total by 31 before each addition. solo adds 1231 when true and
        // 1237 when false, as Boolean.hashCode defines.
        return this.pack.hashCode() + ((Boolean.hashCode(this.solo) + ((((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.tagline.hashCode()) * 31 + this.url.hashCode()) * 31 + this.remotePath.hashCode()) * 31) * 31 + this.accent.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // Output has the form CowryGame(id=…, name=…, …, pack=…), with fields in the constructor's
        // parameter order.
        final StringBuilder sb = new StringBuilder("CowryGame(id=");
        sb.append(this.id);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", tagline=");
        sb.append(this.tagline);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", remotePath=");
        sb.append(this.remotePath);
        sb.append(", solo=");
        sb.append(this.solo);
        sb.append(", accent=");
        sb.append(this.accent);
        sb.append(", pack=");
        return sb.append(this.pack).append(")").toString();
    }
}
