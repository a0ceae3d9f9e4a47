package app.chat;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Group record. equals and hashCode use the same five fields.
 */
public final class NearGroup {

    public final String id;

    public final String name;

    public final List<String> memberIds;

    public final String createdBy;
    public final long createdAt;

    public NearGroup(String str, String str2, List<String> list, String str3, long j) {
        Intrinsics.checkNotNullParameter(str, "id");
        Intrinsics.checkNotNullParameter(str2, "name");
        Intrinsics.checkNotNullParameter(list, "memberIds");
        Intrinsics.checkNotNullParameter(str3, "createdBy");
        this.id = str;
        this.name = str2;
        this.memberIds = list;
        this.createdBy = str3;
        this.createdAt = j;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NearGroup)) {
            return false;
        }
        NearGroup nearGroup = (NearGroup) obj;
        if (!Intrinsics.areEqual(this.id, nearGroup.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, nearGroup.name)) {
            return false;
        }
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
        // memberIds enters the hash through List.hashCode, which depends on element order, so the
        // same members in another order usually hash differently.
        return Long.hashCode(this.createdAt) +
                ((this.memberIds.hashCode() +
                                (this.id.hashCode() * 31 + this.name.hashCode()) * 31) * 31 + this.createdBy.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        return "NearGroup(id=" + this.id + ", name=" + this.name + ", memberIds=" + this.memberIds + ", createdBy=" + this.createdBy + ", createdAt=" + this.createdAt + ")";
    }
}
