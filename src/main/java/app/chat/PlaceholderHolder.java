/*
 * Empty class whose only constructor takes a marker argument and does nothing with it.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PlaceholderHolder {

    public PlaceholderHolder(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
