/*
 * Successful reply of MailApi.graphqlFetch, holding the returned data object.
 */
package app.chat;

import org.json.JSONObject;

public final class GraphqlOk extends GraphqlResult {
    public final JSONObject data;

    public GraphqlOk(JSONObject data) {
        this.data = data;
    }
}
