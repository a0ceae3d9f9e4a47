/*
 * Applies one chat or call event, chosen by the int kind. The other four fields are untyped slots
 * that each constructor fills in its own order, and run casts them back. Kinds 0, 1 and 2 handle a
 * call phase change in a BrowserActivity or NearActivity: they name the caller, show the
 * incoming-call notification and prompt, show toasts and refresh the Near hub. Kind 3 applies one
 * signaling message to the static state of NearCallManager. Kinds 4 and 5, and kind 6 with any
 * other value, finish cloud sync, group list and send results in ChatActivity.
 */
package app.chat;

import android.content.Context;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.nordevex.baobab.NearActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import app.nearby.NotificationHelper;
import near.chat.NearMessenger;

/**
 * Which slot holds a value depends on the constructor, so each kind must read its fields in the
 * order its constructor wrote them. A wrong slot fails with ClassCastException inside run.
 */
public final class CallStateRunnable implements Runnable {
    /**
     * Picks the branch of run. Kinds 3, 4 and 6 are fixed by their constructors; kinds 0, 1, 2 and
     * 5 are passed in by the caller.
     */
    public final int kind;
    /**
     * Holds the CallPhase for kinds 0 to 2, the call id for kind 3, the ChatActivity for kinds 4
     * and 6, and the group list for kind 5.
     */
    public final Object target;
    /**
     * Holds the caller or peer id for kinds 0 to 3, 5 and 6, and the title name for kind 4. For
     * kinds 0 to 2 it may be null, which skips the incoming-caller path.
     */
    public final String text;
    /**
     * Holds the activity for kinds 0 to 2 and 5, the payload string for kind 3, and the
     * CloudResult for kinds 4 and 6.
     */
    public final Object receiver;
    /**
     * Holds the status text for kinds 0 to 2, the op name for kind 3, the NearMessage for kind 4,
     * the group id for kind 5 and the title name for kind 6.
     */
    public final Object detail;

    /**
     * Generic form. It is the only constructor that can build kind 5, whose target is a List, with
     * receiver the ChatActivity, text the peer id and detail the group id.
     */
    public CallStateRunnable(int kind, Object target, Object receiver, String text, String detail) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.receiver = receiver;
        this.detail = detail;
    }

    /**
     * Phase-change form for kinds 0, 1 and 2. The owner must match what that kind casts to:
     * BrowserActivity for 0, either activity for 1, NearActivity for 2.
     */
    public CallStateRunnable(CallPhase phase, String text, String detail, AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.target = phase;
        this.text = text;
        this.detail = detail;
        this.receiver = owner;
    }

    /**
     * Kind 4 reopens the conversation after a cloud pull and reports its result.
     */
    public CallStateRunnable(ChatActivity chat, NearMessage message, String titleName, CloudResult result) {
        this.kind = 4;
        this.target = chat;
        this.detail = message;
        this.text = titleName;
        this.receiver = result;
    }

    /**
     * Kind 6 puts peerId in text and titleName in detail, the reverse of the slots kind 4 uses.
     */
    public CallStateRunnable(ChatActivity chat, CloudResult result, String peerId, String titleName) {
        this.kind = 6;
        this.target = chat;
        this.receiver = result;
        this.text = peerId;
        this.detail = titleName;
    }

    /**
     * Kind 3 carries one incoming signaling message. The call id lands in target and the payload
     * in receiver, and both are read back as String.
     */
    public CallStateRunnable(String fromUserId, String op, String callId, String payload) {
        this.kind = 3;
        this.text = fromUserId;
        this.detail = op;
        this.target = callId;
        this.receiver = payload;
    }

    @Override
    public final void run() {
        // Most kinds first re-check their captured values with checkNotNullParameter, which throws
        // on null. For kinds 0 to 2, text is left unchecked because a null caller id is allowed.
        switch (this.kind) {
            case 0: {
                CallPhase ph = (CallPhase) this.target;
                String sub = (String) this.detail;
                BrowserActivity browser = (BrowserActivity) this.receiver;
                Intrinsics.checkNotNullParameter(ph, "$phase");
                Intrinsics.checkNotNullParameter(sub, "$detail");
                Intrinsics.checkNotNullParameter(browser, "this$0");
                // The shared call status is updated before any UI work, for every phase.
                ChatCompanion.updateCallStatus(ph, this.text, sub);
                // Only INCOMING takes the caller branch. Every other phase, ACTIVE included, only
                // clears the call notification.
                switch (ph == CallPhase.INCOMING ? 1 : 0) {
                    case 1:
                        String callerId = this.text;
                        if (callerId != null) {
                            NearStore nearStore = browser.nearStore;
                            // Each read of nearStore, here and in every loop pass, throws
                            // UninitializedPropertyAccessException if it was never set, instead of
                            // returning null.
                            if (nearStore == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                throw null;
                            }
                            // The caller's name is looked up in saved friends first, then in
                            // nearby peers, and the first sameIdentity wins. It stays null when
                            // neither list matches.
                            Iterator it = nearStore.loadFriends().iterator();
                            NearFriend matchedFriend = null;
                            while (it.hasNext()) {
                                NearFriend friend = (NearFriend) it.next();
                                NearStore nearStore2 = browser.nearStore;
                                if (nearStore2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                    throw null;
                                }
                                if (NearStore.sameIdentity(friend.userId, callerId)) {
                                    matchedFriend = friend;
                                    break;
                                }
                            }
                            // A matched friend whose displayName is null also falls through to the
                            // peer search.
                            String callerName = matchedFriend != null ? matchedFriend.displayName : null;
                            if (callerName == null) {
                                Iterator it2 = browser.nearPeers.iterator();
                                NearPeer peer2 = null;
                                while (it2.hasNext()) {
                                    NearPeer peer = (NearPeer) it2.next();
                                    NearStore nearStore3 = browser.nearStore;
                                    if (nearStore3 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                        throw null;
                                    }
                                    if (NearStore.sameIdentity(peer.userId, callerId)) {
                                        peer2 = peer;
                                        break;
                                    }
                                }
                                callerName = peer2 != null ? peer2.displayName : null;
                            }
                            // callerName can still be null here, and it is handed as is to the
                            // notification, the ChatActivity statics and nothing else.
                            NotificationHelper.showIncomingCall(browser, callerId, callerName);
                            browser.navigate("baobab://near", true);
                            // Unlike kinds 1 and 2, this path does not clear
                            // ChatActivity.pendingProfileId.
                            ChatActivity.currentPeerId = callerId;
                            ChatActivity.currentPeerName = callerName;
                            browser.promptIncomingMeshCall(callerId, sub);
                        }
                        break;
                    default:
                        // Clears the ID_CALL notification even if none is showing.
                        Intrinsics.checkNotNull(browser);
                        NotificationManagerCompat.from(browser).cancel(NotificationHelper.ID_CALL);
                        break;
                }
                // getOrNull returns null for an out-of-range currentTab, so an empty tab list or a
                // stale index skips the refresh instead of throwing.
                ArrayList tabs = browser.tabs;
                Tab tabById = (Tab) CollectionsKt.getOrNull(tabs, browser.currentTab);
                String url;
                // The prefix test is case-sensitive (ignoreCase false), and a tab with a null url
                // also skips the refresh.
                if (tabById != null && (url = tabById.url) != null && StringsKt.startsWith(url, "baobab://near", false)) {
                    BrowserActivity.scheduleNearHubRefresh(browser);
                }
                // Any non-blank status is toasted briefly unless the phase is ACTIVE; for example,
                // IDLE with a non-blank detail shows it.
                if (!StringsKt.isBlank(sub) && ph != CallPhase.ACTIVE) {
                    Toast.makeText(browser, sub, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Cloud calls. Unlike kinds 0 and 2, this kind does not call
            // ChatCompanion.updateCallStatus.
            case 1: {
                // The browser's Near tab holds the call.
                if (this.receiver instanceof BrowserActivity) {
                    ((BrowserActivity) this.receiver).onCloudCallStatus((CallPhase) this.target, (String) this.detail);
                    return;
                }
                CallPhase ph2 = (CallPhase) this.target;
                // Any receiver that is not a BrowserActivity must be a NearActivity, or this cast
                // fails.
                NearActivity activity = (NearActivity) this.receiver;
                String sub2 = (String) this.detail;
                Intrinsics.checkNotNullParameter(ph2, "$phase");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(sub2, "$detail");
                // A call that starts or rings re-arms the pull at the in-call rate, so that its
                // answer (or the caller's next signals) is not left waiting for the idle rate.
                activity.scheduleFastPull();
                // Ordinals 0, 1 and 3 share one path, and ordinal 2 runs the caller lookup. Any
                // higher ordinal returns with only the fast pull done and no hub refresh.
                switch (ph2.ordinal()) {
                    case 0:
                    case 1:
                    case 3:
                        // The call notification is kept while OUTGOING and cleared for the other
                        // two phases of this group.
                        if (ph2 != CallPhase.OUTGOING) {
                            Intrinsics.checkNotNull(activity);
                            NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                        }
                        // Only IDLE dismisses the incoming dialog, and the field is set to null
                        // even when no dialog was showing.
                        if (ph2 == CallPhase.IDLE) {
                            AlertDialog dialog = activity.incomingCloudDialog;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            activity.incomingCloudDialog = null;
                        }
                        // Text containing "message vocal", matched ignoring case, gets a long
                        // toast in any phase. Because of the else, it is never also shown as the
                        // short IDLE toast.
                        if (StringsKt.contains(sub2, "message vocal", true)) {
                            Toast.makeText(activity, sub2, Toast.LENGTH_LONG).show();
                        } else if (ph2 == CallPhase.IDLE && !StringsKt.isBlank(sub2)) {
                            // How the call ended (refusé, occupé, manqué, son non connecté…).
                            Toast.makeText(activity, sub2, Toast.LENGTH_SHORT).show();
                        }
                        // This refresh runs only for ordinals 0, 1 and 3; ordinal 2 calls
                        // renderNearHub itself, and only when a caller id is present.
                        activity.scheduleNearHubRefresh();
                        return;
                    case 2:
                        String callerId = this.text;
                        // A null caller id leaves ordinal 2 with nothing to do beyond the fast
                        // pull already scheduled.
                        if (callerId != null) {
                            NearStore nearStore4 = activity.nearStore;
                            if (nearStore4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                throw null;
                            }
                            Iterator it3 = nearStore4.loadFriends().iterator();
                            NearFriend matchedFriend2 = null;
                            while (it3.hasNext()) {
                                NearFriend friend2 = (NearFriend) it3.next();
                                NearStore nearStore5 = activity.nearStore;
                                if (nearStore5 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                    throw null;
                                }
                                if (NearStore.sameIdentity(friend2.userId, callerId)) {
                                    matchedFriend2 = friend2;
                                    break;
                                }
                            }
                            String callerName = matchedFriend2 != null ? matchedFriend2.displayName : null;
                            if (callerName == null) {
                                // The fallback list here is cloudPeers, where kinds 0 and 2 search
                                // nearPeers.
                                Iterator it4 = activity.cloudPeers.iterator();
                                NearPeer peer4 = null;
                                while (it4.hasNext()) {
                                    NearPeer peer3 = (NearPeer) it4.next();
                                    NearStore nearStore6 = activity.nearStore;
                                    if (nearStore6 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                        throw null;
                                    }
                                    if (NearStore.sameIdentity(peer3.userId, callerId)) {
                                        peer4 = peer3;
                                        break;
                                    }
                                }
                                // Unlike the mesh branches, an unknown caller gets the name
                                // "Contact Near", so callerName is never null after this line.
                                callerName = peer4 != null ? peer4.displayName : "Contact Near";
                            }
                            NotificationHelper.showIncomingCall(activity, callerId, callerName);
                            ChatActivity.currentPeerId = callerId;
                            ChatActivity.currentPeerName = callerName;
                            // PeerSelectionTask treats a non-null pendingProfileId as the user
                            // having left the conversation, so clearing it lets a later sync
                            // reopen the chat with this caller.
                            ChatActivity.pendingProfileId = null;
                            activity.promptIncomingCloudCall(callerId, sub2);
                            activity.renderNearHub();
                        }
                        return;
                    default:
                        return;
                }
            }
            // Mesh calls in NearActivity. The ordinals are grouped as in kind 1, but the status
            // goes to ChatCompanion first, and the hub refresh and toast below run for every
            // phase.
            case 2: {
                CallPhase ph3 = (CallPhase) this.target;
                String sub3 = (String) this.detail;
                NearActivity activity = (NearActivity) this.receiver;
                Intrinsics.checkNotNullParameter(ph3, "$phase");
                Intrinsics.checkNotNullParameter(sub3, "$detail");
                Intrinsics.checkNotNullParameter(activity, "this$0");
                ChatCompanion.updateCallStatus(ph3, this.text, sub3);
                switch (ph3.ordinal()) {
                    case 0:
                    case 1:
                    case 3:
                        Intrinsics.checkNotNull(activity);
                        NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                        break;
                    case 2:
                        String callerId = this.text;
                        if (callerId != null) {
                            NearStore nearStore7 = activity.nearStore;
                            if (nearStore7 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                throw null;
                            }
                            Iterator it5 = nearStore7.loadFriends().iterator();
                            NearFriend matchedFriend3 = null;
                            while (it5.hasNext()) {
                                NearFriend friend3 = (NearFriend) it5.next();
                                NearStore nearStore8 = activity.nearStore;
                                if (nearStore8 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                    throw null;
                                }
                                if (NearStore.sameIdentity(friend3.userId, callerId)) {
                                    matchedFriend3 = friend3;
                                    break;
                                }
                            }
                            String callerName = matchedFriend3 != null ? matchedFriend3.displayName : null;
                            if (callerName == null) {
                                // The fallback list is nearPeers, and a caller found in neither
                                // list keeps a null name, unlike kind 1.
                                Iterator it6 = activity.nearPeers.iterator();
                                NearPeer peer6 = null;
                                while (it6.hasNext()) {
                                    NearPeer peer5 = (NearPeer) it6.next();
                                    NearStore nearStore9 = activity.nearStore;
                                    if (nearStore9 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                                        throw null;
                                    }
                                    if (NearStore.sameIdentity(peer5.userId, callerId)) {
                                        peer6 = peer5;
                                        break;
                                    }
                                }
                                callerName = peer6 != null ? peer6.displayName : null;
                            }
                            NotificationHelper.showIncomingCall(activity, callerId, callerName);
                            ChatActivity.currentPeerId = callerId;
                            ChatActivity.currentPeerName = callerName;
                            ChatActivity.pendingProfileId = null;
                            activity.promptIncomingMeshCall(callerId, sub3);
                        }
                        break;
                    default:
                        break;
                }
                // Reached for every phase, including the incoming path and ordinals above 3.
                activity.scheduleNearHubRefresh();
                // Same toast rule as kind 0: any non-blank text except during ACTIVE.
                if (!StringsKt.isBlank(sub3) && ph3 != CallPhase.ACTIVE) {
                    Toast.makeText(activity, sub3, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // No op here compares the sender with NearCallManager.peerId; only the call id ties a
            // message to the current call, and invite is the only op that stores the sender.
            case 3: {
                String peerId = this.text;
                String message = (String) this.detail;
                String callId = (String) this.target;
                String payload = (String) this.receiver;
                NearCallManager nearCallManager = NearCallManager.INSTANCE;
                Intrinsics.checkNotNullParameter(peerId, "$fromUserId");
                Intrinsics.checkNotNullParameter(message, "$op");
                Intrinsics.checkNotNullParameter(callId, "$cid");
                Intrinsics.checkNotNullParameter(payload, "$payload");
                NearCallManager nearCallManager2 = NearCallManager.INSTANCE;
                // Each case confirms the op with equals, so an unknown op, or one whose hash
                // merely matches, returns with no effect. missed, reject, end and busy break out
                // to the shared teardown after the switch.
                switch (message.hashCode()) {
                    case -1423461112: {
                        // accept is used only for the current call id while OUTGOING or ACTIVE; in
                        // IDLE or INCOMING it is dropped.
                        if (!message.equals("accept")
                                || NearCallManager.phase != CallPhase.OUTGOING && NearCallManager.phase != CallPhase.ACTIVE
                                || !Intrinsics.areEqual(NearCallManager.callId, callId)) {
                            return;
                        }
                        // The 20 s audio timeout that "answered" armed stays until the connection
                        // comes up (PeerObserver). If "answered" never came, the invite timeout
                        // still pending is swapped for it.
                        if (!(NearCallManager.timeoutRunnable instanceof CallTimeoutTask)) {
                            NearCallManager.cancelTimeout();
                            CallTimeoutTask audioTimeout = new CallTimeoutTask(0);
                            NearCallManager.timeoutRunnable = audioTimeout;
                            NearCallManager.mainHandler.postDelayed(audioTimeout, 20000L);
                        }
                        // With no appContext the notification is left as is.
                        Context context = NearCallManager.appContext;
                        if (context != null) {
                            Intrinsics.checkNotNull(context);
                            NotificationManagerCompat.from(context).cancel(NotificationHelper.ID_CALL);
                        }
                        // callActive is set before the answer SDP is applied, and stays set even
                        // when there is no peer connection to apply it to.
                        NearCallManager.callActive = true;
                        String sdp = NearCallManager.decodePayload(payload);
                        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                        PeerConnection peerConnection = NearCallManager.peerConnection;
                        if (peerConnection != null) {
                            // Candidates the callee sent before its answer wait in pendingCandidates.
                            peerConnection.setRemoteDescription(new NoopSdpObserver() {
                                @Override
                                public void onSetSuccess() {
                                    // Only success flushes the queued candidates; any other
                                    // observer callback is left to NoopSdpObserver.
                                    NearCallManager.flushPendingCandidates();
                                }
                            }, answer);
                        }
                        return;
                    }
                    case -1183699191: {
                        if (!message.equals("invite")) {
                            return;
                        }
                        // An invite arriving while any call is in progress, even with the same
                        // call id, is answered with busy and an empty payload and changes nothing
                        // locally.
                        if (NearCallManager.phase != CallPhase.IDLE) {
                            CallSignaler signaler = NearCallManager.signaler;
                            if (signaler != null) {
                                signaler.sendText(peerId, NearCallManager.buildSignal("busy", callId, ""));
                            }
                            return;
                        }
                        // The decoded offer SDP is only stored here, not applied.
                        NearCallManager.peerId = peerId;
                        NearCallManager.callId = callId;
                        NearCallManager.offerSdp = NearCallManager.decodePayload(payload);
                        NearCallManager.phase = CallPhase.INCOMING;
                        NearCallManager.cancelTimeout();
                        // CallEndRunnable(false), posted 15 000 ms later, is the limit for
                        // answering this invite, and it replaces timeoutRunnable after
                        // cancelTimeout.
                        CallEndRunnable inviteTimeout = new CallEndRunnable(false);
                        NearCallManager.timeoutRunnable = inviteTimeout;
                        NearCallManager.mainHandler.postDelayed(inviteTimeout, 15000L);
                        NearCallManager.postStatus("Appel entrant");
                        return;
                    }
                    case -1073880421:
                        if (!message.equals("missed")) {
                            return;
                        }
                        break;
                    case -934710369:
                        if (!message.equals("reject")) {
                            return;
                        }
                        break;
                    case -499559203: {
                        // Unlike accept, answered is ignored once the phase is ACTIVE.
                        if (!message.equals("answered") || NearCallManager.phase != CallPhase.OUTGOING
                                || !Intrinsics.areEqual(NearCallManager.callId, callId)) {
                            return;
                        }
                        // The phase stays OUTGOING here; CallTimeoutTask kind 6 is what moves a
                        // waiting caller to ACTIVE.
                        NearCallManager.callActive = true;
                        NearCallManager.cancelTimeout();
                        Context context3 = NearCallManager.appContext;
                        if (context3 != null) {
                            Intrinsics.checkNotNull(context3);
                            NotificationManagerCompat.from(context3).cancel(NotificationHelper.ID_CALL);
                        }
                        NearCallManager.postStatus("En communication");
                        NearCallManager.cancelTimeout();
                        // This CallTimeoutTask kind 0 is the object accept tests with instanceof,
                        // so an accept after answered leaves the 20 000 ms audio timeout running
                        // instead of re-arming it.
                        CallTimeoutTask audioTimeout = new CallTimeoutTask(0);
                        NearCallManager.timeoutRunnable = audioTimeout;
                        NearCallManager.mainHandler.postDelayed(audioTimeout, 20000L);
                        return;
                    }
                    case 100571:
                        if (!message.equals("end")) {
                            return;
                        }
                        break;
                    case 104075: {
                        // ice is taken when no call id is set yet or the id matches, so candidates
                        // that arrive before invite is handled are still kept.
                        if (!message.equals("ice")
                                || NearCallManager.callId != null && !Intrinsics.areEqual(NearCallManager.callId, callId)) {
                            return;
                        }
                        String candidateJson = NearCallManager.decodePayload(payload);
                        JSONObject object;
                        // Malformed candidate JSON is dropped silently.
                        try {
                            object = new JSONObject(candidateJson);
                        } catch (Exception e) {
                            return;
                        }
                        // A missing sdpMid becomes null, a missing sdpMLineIndex 0 and a missing
                        // candidate an empty string.
                        IceCandidate candidate = new IceCandidate(object.optString("sdpMid", null),
                                object.optInt("sdpMLineIndex"), object.optString("candidate"));
                        PeerConnection peerConnection = NearCallManager.peerConnection;
                        // A candidate is applied at once only when a remote description exists;
                        // otherwise it waits for flushPendingCandidates, which accept calls after
                        // the answer is set.
                        if (peerConnection != null && peerConnection.getRemoteDescription() != null) {
                            peerConnection.addIceCandidate(candidate);
                            return;
                        }
                        // Kept until the remote description is set
                        NearCallManager.pendingCandidates.add(candidate);
                        return;
                    }
                    case 3035641:
                        if (!message.equals("busy")) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                // Teardown applies when no call id is set or the ids match; a message for another
                // call is ignored. wasOutgoing is read before endCall, so the label reflects the
                // phase the call ended in.
                if (NearCallManager.callId == null || Intrinsics.areEqual(NearCallManager.callId, callId)) {
                    boolean wasOutgoing = NearCallManager.phase == CallPhase.OUTGOING;
                    // missed is tested first, so it wins in any phase. The no-answer text contains
                    // "message vocal", the phrase kind 1 matches to show a long toast.
                    NearCallManager.endCall(false);
                    // missed is the caller giving up: the callee is shown "Appel manqué". end on an
                    // outgoing call gives the no-answer prompt. busy gives "Occupé", reject gives
                    // "Appel refusé", and anything else gives "Appel terminé".
                    NearCallManager.postStatus(Intrinsics.areEqual(message, "missed") ? "Appel manqu\u00e9" : (!wasOutgoing || !Intrinsics.areEqual(message, "end")) ? Intrinsics.areEqual(message, "busy") ? "Occup\u00e9" : Intrinsics.areEqual(message, "reject") ? "Appel refus\u00e9" : "Appel termin\u00e9" : "Pas de r\u00e9ponse \u2014 laissez un message vocal");
                }
                return;
            }
            // The conversation is reopened whatever the result, with false as the third argument
            // where kind 6 passes true.
            case 4: {
                ChatActivity chat = (ChatActivity) this.target;
                NearMessage message = (NearMessage) this.detail;
                CloudResult result = (CloudResult) this.receiver;
                Intrinsics.checkNotNullParameter(chat, "this$0");
                String titleName2 = this.text;
                Intrinsics.checkNotNullParameter(titleName2, "$titleName");
                Intrinsics.checkNotNullParameter(result, "$it");
                chat.showConversation(message.peerId, titleName2, false);
                String msg = result.message;
                boolean ok = result.ok;
                // Success is toasted only when count is positive; for example ok with count 0
                // shows nothing. A failure gets the BLE-scan hint appended unless isNetworkError
                // flags it, in which case nothing shows.
                if (ok && result.count > 0) {
                    chat.toast(msg);
                } else if (!ok && !NearMessenger.isNetworkError(msg)) {
                    chat.toast(msg + " \u2014 ou scan BLE à 1–2 m");
                }
                return;
            }
            // The group list is stored in ChatActivity.groups before checking whether the user is
            // still on this peer.
            case 5: {
                List groups = (List) this.target;
                ChatActivity chat = (ChatActivity) this.receiver;
                String gid = (String) this.detail;
                Intrinsics.checkNotNullParameter(groups, "$list");
                String peerId2 = this.text;
                Intrinsics.checkNotNullParameter(peerId2, "$peerId");
                Intrinsics.checkNotNullParameter(chat, "this$0");
                Intrinsics.checkNotNullParameter(gid, "$gid");
                ChatActivity.groups = groups;
                // Members are reloaded only if the same peer is still current and gid is still
                // among the groups. An empty list or a removed group skips the reload.
                if (Intrinsics.areEqual(ChatActivity.currentPeerId, peerId2)) {
                    boolean found = false;
                    if (!groups.isEmpty()) {
                        Iterator it8 = groups.iterator();
                        while (it8.hasNext()) {
                            NearGroup group = (NearGroup) it8.next();
                            if (Intrinsics.areEqual(group.id, gid)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        chat.loadGroupMembers(peerId2);
                    }
                }
                return;
            }
            // Kind 6 and any unknown kind land here, so an unexpected kind is read with kind 6's
            // slots and fails its casts if they hold other types.
            default: {
                ChatActivity chat = (ChatActivity) this.target;
                CloudResult result = (CloudResult) this.receiver;
                String titleName3 = (String) this.detail;
                Intrinsics.checkNotNullParameter(chat, "this$0");
                Intrinsics.checkNotNullParameter(result, "$r");
                Intrinsics.checkNotNullParameter(titleName3, "$titleName");
                // The reply target is cleared before the conversation is reopened with true as the
                // third argument.
                ChatActivity.replyTo = null;
                chat.toast(result.message);
                chat.showConversation(this.text, titleName3, true);
                return;
            }
        }
    }
}
