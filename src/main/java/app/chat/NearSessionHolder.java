package app.chat;

import support.DefaultArgsMarker;

/**
 * Holds no state; the constructor ignores its marker argument.
 */
public final class NearSessionHolder {

    public NearSessionHolder(DefaultArgsMarker defaultArgsMarker) {
    }
}
