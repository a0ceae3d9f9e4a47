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

    public CowryGame(final String id, final String name, final String tagline, final String url, final String remotePath, final boolean solo, final String accent, final String pack) {
        Intrinsics.checkNotNullParameter((Object)id, "id");
        Intrinsics.checkNotNullParameter((Object)name, "name");
        Intrinsics.checkNotNullParameter((Object)tagline, "tagline");
        Intrinsics.checkNotNullParameter((Object)url, "url");
        Intrinsics.checkNotNullParameter((Object)remotePath, "remotePath");
        Intrinsics.checkNotNullParameter((Object)accent, "accent");
        Intrinsics.checkNotNullParameter((Object)pack, "pack");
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
        return Intrinsics.areEqual((Object)this.id, (Object)cowryGame.id) && Intrinsics.areEqual((Object)this.name, (Object)cowryGame.name) && Intrinsics.areEqual((Object)this.tagline, (Object)cowryGame.tagline) && Intrinsics.areEqual((Object)this.url, (Object)cowryGame.url) && Intrinsics.areEqual((Object)this.remotePath, (Object)cowryGame.remotePath) && this.solo == cowryGame.solo && Intrinsics.areEqual((Object)this.accent, (Object)cowryGame.accent) && Intrinsics.areEqual((Object)this.pack, (Object)cowryGame.pack);
    }

    @Override
    public final int hashCode() {
        return this.pack.hashCode() + ((Boolean.hashCode(this.solo) + ((((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.tagline.hashCode()) * 31 + this.url.hashCode()) * 31 + this.remotePath.hashCode()) * 31) * 31 + this.accent.hashCode()) * 31;
    }

    @Override
    public final String toString() {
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
