/*
 * An immutable named QR style: an id, a display name and the QrStyle it applies. Equality, hashing
 * and the text form use all three fields, so two presets with the same id but different names are
 * unequal.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class Preset {

    public final String id;

    public final String name;

    public final QrStyle style;

    public Preset(String id, String name, QrStyle style) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(style, "style");
        this.id = id;
        this.name = name;
        this.style = style;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Preset)) {
            return false;
        }
        Preset preset = (Preset) other;
        if (!Intrinsics.areEqual(this.id, preset.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, preset.name)) {
            return false;
        }
        return Intrinsics.areEqual(this.style, preset.style);
    }

    public final int hashCode() {
        // Computes ((id * 31) + name) * 31 + style, so the fields weigh in id, name, style order.
        return this.style.hashCode() + (this.id.hashCode() * 31 + this.name.hashCode()) * 31;
    }

    public final String toString() {
        return "Preset(id=" + this.id + ", name=" + this.name + ", style=" + this.style + ")";
    }
}
