package app.chat;

import z2.i_2;

/**
 * Value class. equals and hashCode both use all three fields, so two playlists with the same id
 * but different names or tree URIs are unequal.
 */
public final class MusicPlaylist {

    public final String playlistId;

    public final String playlistName;

    public final String treeUri;

    public MusicPlaylist(String id, String name, String treeUri) {
        i_2.m(id, "id");
        i_2.m(name, "name");
        i_2.m(treeUri, "treeUri");
        this.playlistId = id;
        this.playlistName = name;
        this.treeUri = treeUri;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MusicPlaylist)) {
            return false;
        }
        MusicPlaylist musicPlaylist = (MusicPlaylist) obj;
        return i_2.d(this.playlistId, musicPlaylist.playlistId) && i_2.d(this.playlistName, musicPlaylist.playlistName) && i_2.d(this.treeUri, musicPlaylist.treeUri);
    }

    public final int hashCode() {
        // Uses the same three fields as equals, combined with the 31 multiplier, so equal
        // playlists get equal hashes.
        return this.treeUri.hashCode() + androidx.activity.p_2.e(this.playlistName, this.playlistId.hashCode() * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("MusicPlaylist(id=");
        sb.append(this.playlistId);
        sb.append(", name=");
        sb.append(this.playlistName);
        sb.append(", treeUri=");
        return androidx.activity.p_2.j(sb, this.treeUri, ")");
    }
}
