/*
 * Pairs an online flag with a lastSeen number as a value object compared and hashed on both
 * fields.
 */
package app.chat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NearPresence {
    public final boolean online;
    public final long lastSeen;

    public NearPresence(boolean online, long lastSeen) {
        this.online = online;
        this.lastSeen = lastSeen;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof NearPresence) {
            NearPresence other = (NearPresence) o;
            boolean online = other.online;
            if (this.online == online
                    && this.lastSeen == other.lastSeen) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // For online true and lastSeen 0 this gives 1231·31 + 0 = 38161; Long.hashCode folds the
        // two 32-bit halves of lastSeen together.
        return Boolean.hashCode(this.online) * 31 + Long.hashCode(this.lastSeen);
    }

    @Override
    @NotNull
    public final String toString() {
        return "NearPresence(online=" + this.online + ", lastSeen=" + this.lastSeen + ")";
    }


}
