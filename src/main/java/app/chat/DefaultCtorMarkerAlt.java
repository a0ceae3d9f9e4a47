/*
 * Holds no state; its one constructor ignores its marker argument.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DefaultCtorMarkerAlt {
    public DefaultCtorMarkerAlt(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
