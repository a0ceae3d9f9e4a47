package app.chat;

/**
 * Has no members, so implementing it adds no obligations.
 */
public interface NoOpMarker {
}
