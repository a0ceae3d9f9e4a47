/*
 * Empty holder whose only constructor takes a default-constructor marker.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConfigHolder {
    public ConfigHolder(DefaultConstructorMarker marker) {
    }
}
