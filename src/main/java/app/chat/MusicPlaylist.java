/*
 * Immutable value holding a playlist's id, name and tree URI string. Equality, hashing and the
 * text form are all built from these three fields, in that order.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class MusicPlaylist {

    public final String playlistId;

    public final String playlistName;

    public final String treeUri;

    /**
     * All three arguments are checked for null, so equals and hashCode can use them without null
     * guards.
     */
    public MusicPlaylist(String id, String name, String treeUri) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(treeUri, "treeUri");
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
        return Intrinsics.areEqual(this.playlistId, musicPlaylist.playlistId) && Intrinsics.areEqual(this.playlistName, musicPlaylist.playlistName) && Intrinsics.areEqual(this.treeUri, musicPlaylist.treeUri);
    }

    public final int hashCode() {
        // Standard 31-multiplier fold over id, name and treeUri; with field hashes 1, 2 and 3 it
        // gives (1*31+2)*31+3 = 1026.
        return this.treeUri.hashCode() + (this.playlistId.hashCode() * 31 + this.playlistName.hashCode()) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("MusicPlaylist(id=");
        sb.append(this.playlistId);
        sb.append(", name=");
        sb.append(this.playlistName);
        sb.append(", treeUri=");
        return sb.append(this.treeUri).append(")").toString();
    }
}
