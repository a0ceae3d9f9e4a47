/*
 * An empty holder: the constructor takes only a marker and stores nothing.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NearSessionHolder {

    public NearSessionHolder(DefaultConstructorMarker defaultArgsMarker) {
    }
}
