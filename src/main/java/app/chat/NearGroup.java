/*
 * Describes a nearby chat group as an immutable value: id, name, member user ids, creator id and
 * creation time. All four reference fields are required, and equals, hashCode and toString cover
 * every field.
 */
package app.chat;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class NearGroup {

    public final String id;

    public final String name;

    /**
     * The list reference is stored as given, so changes made through the caller's reference show
     * up here and alter equality and hash.
     */
    public final List<String> memberIds;

    public final String createdBy;
    public final long createdAt;

    public NearGroup(String id, String name, List<String> memberIds, String createdBy, long createdAt) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(memberIds, "memberIds");
        Intrinsics.checkNotNullParameter(createdBy, "createdBy");
        this.id = id;
        this.name = name;
        this.memberIds = memberIds;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NearGroup)) {
            return false;
        }
        NearGroup nearGroup = (NearGroup) other;
        if (!Intrinsics.areEqual(this.id, nearGroup.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, nearGroup.name)) {
            return false;
        }
        // List equality depends on order: members ["a","b"] and ["b","a"] make two otherwise
        // identical groups unequal.
        if (!Intrinsics.areEqual(this.memberIds, nearGroup.memberIds)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.createdBy, nearGroup.createdBy)) {
            return false;
        }
        return this.createdAt == nearGroup.createdAt;
    }

    @Override
    public final int hashCode() {
        // Combines id, name, memberIds, createdBy and createdAt in that order with the
        // 31-multiplier chain, consistent with equals.
        return Long.hashCode(this.createdAt) +
                ((this.memberIds.hashCode() +
                                (this.id.hashCode() * 31 + this.name.hashCode()) * 31) * 31 + this.createdBy.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "NearGroup(id=" + this.id + ", name=" + this.name + ", memberIds=" + this.memberIds + ", createdBy=" + this.createdBy + ", createdAt=" + this.createdAt + ")";
    }
}
