package app.chat;

import n3.DefaultConstructorMarker;

/**
 * Holds no state. Its constructor ignores its marker argument.
 */
public final class PlaceholderHolder {

    public PlaceholderHolder(DefaultConstructorMarker defaultConstructorMarker) {
    }
}
