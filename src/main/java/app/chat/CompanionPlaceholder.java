/*
 * Empty holder whose marker-taking constructor keeps no state.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class CompanionPlaceholder {
    public CompanionPlaceholder(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
