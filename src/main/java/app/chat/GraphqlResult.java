package app.chat;

/** Outcome of MailApi.graphqlFetch: GraphqlOk with the data object, or GraphqlFail. */
public abstract class GraphqlResult {
}
