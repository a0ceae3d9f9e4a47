/*
 * Immutable value for a radio stream: id, name, city and stream URL, none of which may be null.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class RadioStation {
    public final String id;
    public final String name;
    public final String city;
    public final String streamUrl;

    public RadioStation(String id, String name, String city, String streamUrl) {
        // Each null argument fails here with the parameter name before any field is set.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(city, "city");
        Intrinsics.checkNotNullParameter(streamUrl, "streamUrl");
        this.id = id;
        this.name = name;
        this.city = city;
        this.streamUrl = streamUrl;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RadioStation)) {
            return false;
        }
        RadioStation radioStation = (RadioStation) other;
        // Two stations are equal only when all four strings are equal.
        return Intrinsics.areEqual(this.id, radioStation.id) && Intrinsics.areEqual(this.name, radioStation.name) && Intrinsics.areEqual(this.city, radioStation.city) && Intrinsics.areEqual(this.streamUrl, radioStation.streamUrl);
    }

    @Override
    public final int hashCode() {
        // Combines the four hashes in the order id, name, city, streamUrl with factor 31, matching
        // equals, so equal stations hash equally.
        return this.streamUrl.hashCode() + ((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.city.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // The text form lists all four fields, e.g. RadioStation(id=a, name=b, city=c,
        // streamUrl=d).
        return new StringBuilder("RadioStation(id=").append(this.id).append(", name=").append(this.name)
                .append(", city=").append(this.city).append(", streamUrl=").append(this.streamUrl).append(")").toString();
    }
}
