/*
 * Runs the group creation request and reports the outcome through callback. It builds the member
 * list from the stored profile and memberIds, posts it with NearMessenger.sendJson, turns the
 * reply into a NearGroup and invokes callback with a success result, or with a failure message and
 * a null group when a step throws.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import near.chat.NearMessenger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a cloud group: POST {base}/v1/groups {name, memberIds, createdBy}, then calls back with
 * (CloudResult, NearGroup or null). The creator is added to the members.
 */
public final class GroupCreateTask extends Lambda implements Function0 {
    public final NearStore store;
    public final List<String> memberIds;
    public final String name;
    public final String baseUrl;
    public final Function2 callback;

    public GroupCreateTask(NearStore store, List<String> memberIds, String name, String baseUrl, Function2 callback) {
        super(0);
        this.store = store;
        this.memberIds = memberIds;
        this.name = name;
        this.baseUrl = baseUrl;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        try {
            String me = this.store.loadProfile().userId;
            JSONArray members = new JSONArray();
            // The creator goes first and any member id of the same identity is skipped, so the
            // creator is listed once, e.g. creator with memberIds [creator, x] gives [creator, x].
            members.put(me);
            for (String id : this.memberIds) {
                if (!NearStore.sameIdentity(id, me)) {
                    members.put(id);
                }
            }
            JSONObject body = new JSONObject().put("name", this.name).put("memberIds", members).put("createdBy", me);
            JSONObject o = NearMessenger.sendJson("POST", this.baseUrl + "/v1/groups", this.store, body);
            // The reply may wrap the group in a "group" field or be the group object itself; both
            // are accepted.
            if (o.has("group")) {
                o = o.getJSONObject("group");
            }
            JSONArray ids = o.optJSONArray("memberIds");
            List<String> groupMembers = new ArrayList<>();
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    groupMembers.add(ids.getString(i));
                }
            }
            // Only id is required; name, creator and creation time fall back to the request's
            // values and the current time when the reply omits them.
            NearGroup group = new NearGroup(o.getString("id"), o.optString("name", this.name), groupMembers,
                    o.optString("createdBy", me), o.optLong("createdAt", System.currentTimeMillis()));
            this.callback.invoke(new CloudResult(true, "Groupe créé", 1), group);
        } catch (Exception e) {
            this.callback.invoke(new CloudResult(false, "Création du groupe impossible : " + e.getMessage(), 0), null);
        }
        return Unit.INSTANCE;
    }
}
