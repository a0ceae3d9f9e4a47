package app.chat;

/** kind is "session" (sign in again), "api" or "offline"; message is shown to the user. */
public final class GraphqlFail extends GraphqlResult {
    public final String kind;
    public final String message;

    public GraphqlFail(String kind, String message) {
        this.kind = kind;
        this.message = message;
    }
}
