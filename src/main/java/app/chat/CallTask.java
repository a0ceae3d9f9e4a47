/*
 * Runs one chat-screen action chosen by the integer kind, either directly or by handing a
 * follow-up task to the owner's onRequestRecordAudio callback. Kinds 1, 3, 6 and 8, and 9 when no
 * recording runs, only wrap another: they pass a new task of kind 0, 2, 5, 7 or 10 to that
 * callback, so the real work runs when the callback invokes it. Kinds 0 and 2 answer an incoming
 * call through two different call managers, 4 shows the peer options dialog, 5 sends a mesh call
 * invite, 7 starts a WebRTC call offer and 10 starts a voice recording. Call and recording state
 * lives in static fields of ChatActivity, NearCallController and NearCallManager, which these
 * branches read and set.
 */
package app.chat;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.UUID;

import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import app.nearby.NotificationHelper;

public final class CallTask extends Lambda implements Function0 {
    public final int kind;
    public final ChatActivity owner;
    public final String peerId;
    public final String secondId;

    /**
     * The three constructors set the same four fields and differ only in parameter order; each
     * wrapping branch below picks one of them.
     */
    public CallTask(ChatActivity owner, String peerId, String secondId, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
        this.peerId = peerId;
        this.secondId = secondId;
    }

    public CallTask(String peerId, ChatActivity owner, String secondId, int kind) {
        super(0);
        this.kind = kind;
        this.peerId = peerId;
        this.owner = owner;
        this.secondId = secondId;
    }

    public CallTask(String peerId, String secondId, ChatActivity owner, int kind) {
        super(0);
        this.kind = kind;
        this.peerId = peerId;
        this.secondId = secondId;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        // Every kind ends in execute() and returns Unit, so the branches differ only in the value
        // they switch on.
        switch (kind) {
            case 0:
                execute();
                return Unit.INSTANCE;
            case 1:
                execute();
                return Unit.INSTANCE;
            case 2:
                execute();
                return Unit.INSTANCE;
            case 3:
                execute();
                return Unit.INSTANCE;
            case 4:
                execute();
                return Unit.INSTANCE;
            case 5:
                execute();
                return Unit.INSTANCE;
            case 6:
                execute();
                return Unit.INSTANCE;
            case 7:
                execute();
                return Unit.INSTANCE;
            case 8:
                execute();
                return Unit.INSTANCE;
            case 9:
                execute();
                return Unit.INSTANCE;
            default:
                execute();
                return Unit.INSTANCE;
        }
    }

    public final void execute() {
        switch (this.kind) {
            case 0:
                {
                    NearCallManager.INSTANCE.answerCall();
                    ChatActivity.companion.getClass();
                    // After answering, the answered peer becomes the current conversation in
                    // ChatActivity's static state and the screen is refreshed.
                    ChatActivity.currentPeerId = this.peerId;
                    ChatActivity.currentPeerName = this.secondId;
                    this.owner.onRefresh.invoke();
                    return;
                }
            case 1:
                {
                    ChatActivity chatActivity = this.owner;
                    AppCompatActivity activity = chatActivity.activity;
                    Intrinsics.checkNotNullParameter(activity, "ctx");
                    // The incoming-call alert and the call notification are removed before
                    // onRequestRecordAudio is invoked, so they are gone whatever the callback then
                    // does.
                    util.IncomingCallAlert.dismissIncomingAlert(activity);
                    NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                    Function1 requestRecordAudio = chatActivity.onRequestRecordAudio;
                    requestRecordAudio.invoke(new CallTask(this.peerId, this.secondId, chatActivity, 0));
                    return;
                }
            case 2:
                {
                    // Same as kind 0, but the call is accepted through NearCallController instead
                    // of NearCallManager.
                    NearCallController.acceptCall();
                    ChatActivity.companion.getClass();
                    ChatActivity.currentPeerId = this.peerId;
                    ChatActivity.currentPeerName = this.secondId;
                    this.owner.onRefresh.invoke();
                    return;
                }
            case 3:
                {
                    ChatActivity chatActivity = this.owner;
                    AppCompatActivity activity = chatActivity.activity;
                    Intrinsics.checkNotNullParameter(activity, "ctx");
                    util.IncomingCallAlert.dismissIncomingAlert(activity);
                    NotificationManagerCompat.from(activity).cancel(NotificationHelper.ID_CALL);
                    Function1 requestRecordAudio = chatActivity.onRequestRecordAudio;
                    requestRecordAudio.invoke(new CallTask(this.peerId, this.secondId, chatActivity, 2));
                    return;
                }
            case 4:
                {
                    ChatActivity chatActivity = this.owner;
                    String peer = this.peerId;
                    // The middle option's label depends on whether the peer is blocked;
                    // ClickHandler3 receives the peer and secondId to act on the picked index.
                    CharSequence[] items = {"Profil", chatActivity.store.isBlocked(peer) ? "Recevoir à nouveau" : "Mettre en silence", "Actualiser"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(chatActivity.activity);
                    builder.setItems(items, new ClickHandler3(chatActivity, peer, this.secondId));
                    builder.show();
                    return;
                }
            case 5:
                {
                    String toPeerId = this.peerId;
                    Intrinsics.checkNotNullParameter(toPeerId, "toPeerId");
                    boolean sent;
                    // Only one call at a time: a non-IDLE phase reports the current phase with a
                    // busy message to the call listener, if one is set, and nothing is sent.
                    if (NearCallController.callState != CallPhase.IDLE) {
                        MeshCallListener listener = NearCallController.callListener;
                        if (listener != null) {
                            listener.onPhase(NearCallController.callState, NearCallController.remotePeerId, "Déjà en appel");
                        }
                        sent = false;
                    } else {
                        // mesh call invite over BLE / Nearby
                        String callId = UUID.randomUUID().toString();
                        // Remote peer, call id and OUTGOING phase are set before sending, so the
                        // phase is already OUTGOING while sendSignal runs; a failed send is then
                        // handed to stopCall.
                        NearCallController.remotePeerId = toPeerId;
                        NearCallController.callId = callId;
                        NearCallController.callState = CallPhase.OUTGOING;
                        JSONObject invite;
                        try {
                            // The invite carries the fresh call id as "cid" and the target as
                            // "to"; "from" is left empty here.
                            invite = new JSONObject().put("t", "call").put("op", "invite").put("cid", callId)
                                    .put("from", "").put("to", toPeerId);
                            sent = NearCallController.sendSignal(toPeerId, invite);
                        } catch (JSONException e) {
                            throw sneakyThrow(e);
                        }
                        NearCallController.postStatus("Appel…");
                        if (!sent) {
                            NearCallController.stopCall("Envoi invite échoué — pair BLE/Nearby requis");
                        }
                    }
                    // The conversation is opened only when the invite went out; otherwise the user
                    // is told a radio peer is needed.
                    if (!sent) {
                        ChatActivity.companion.getClass();
                        this.owner.toast("Pair radio requis (BLE / Nearby)");
                    } else {
                        ChatActivity.companion.getClass();
                        this.owner.toast("Appel mesh…");
                        this.owner.showConversation(this.peerId, this.secondId, false);
                    }
                    return;
                }
            case 6:
                {
                    ChatActivity chatActivity = this.owner;
                    Function1 requestRecordAudio = chatActivity.onRequestRecordAudio;
                    requestRecordAudio.invoke(new CallTask(this.peerId, chatActivity, this.secondId, 5));
                    return;
                }
            case 7:
                {
                    NearCallManager callManager = NearCallManager.INSTANCE;
                    String peer = this.peerId;
                    Intrinsics.checkNotNullParameter(peer, "peerId");
                    // Nothing is started unless the phase is IDLE and appContext has been set; the
                    // toast and conversation below are shown either way.
                    if (NearCallManager.phase == CallPhase.IDLE) {
                        Context appContext = NearCallManager.appContext;
                        if (appContext != null) {
                            callManager.initFactory(appContext);
                            NearCallManager.peerId = peer;
                            NearCallManager.callId = UUID.randomUUID().toString();
                            NearCallManager.phase = CallPhase.OUTGOING;
                            NearCallManager.callActive = false;
                            NearCallManager.postStatus("Appel…");
                            // Any previous timeout is cancelled before the new one is stored, so
                            // only one is pending; after 15000 ms, that is 15 seconds, a
                            // CallEndRunnable(true) runs on the main handler.
                            NearCallManager.cancelTimeout();
                            CallEndRunnable timeout = new CallEndRunnable(true);
                            NearCallManager.timeoutRunnable = timeout;
                            NearCallManager.mainHandler.postDelayed(timeout, 15000L);
                            // The peer connection must exist before the offer is created; the
                            // offer asks to receive audio and its SDP goes to SdpCallback for this
                            // peer.
                            NearCallManager.createPeerConnection();
                            MediaConstraints mediaConstraints = new MediaConstraints();
                            mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                            PeerConnection peerConnection = NearCallManager.peerConnection;
                            if (peerConnection != null) {
                                peerConnection.createOffer(new SdpCallback(peer, 1), mediaConstraints);
                            }
                        }
                    }
                    ChatActivity.companion.getClass();
                    this.owner.toast("Appel Internet…");
                    this.owner.showConversation(this.peerId, this.secondId, false);
                    return;
                }
            case 8:
                {
                    ChatActivity chatActivity = this.owner;
                    Function1 requestRecordAudio = chatActivity.onRequestRecordAudio;
                    requestRecordAudio.invoke(new CallTask(this.peerId, chatActivity, this.secondId, 7));
                    return;
                }
            case 9:
                {
                    // Kind 9 toggles recording: a live recorder is stopped, otherwise recording
                    // starts as kind 10 through the callback.
                    if (ChatActivity.recorder != null) {
                        this.owner.stopRecording();
                        return;
                    }
                    ChatActivity chatActivity = this.owner;
                    chatActivity.onRequestRecordAudio.invoke(new CallTask(chatActivity, this.peerId, this.secondId, 10));
                    return;
                }
            default:
                {
                    ChatActivity chatActivity = this.owner;
                    // A recorder that already exists is left running and this branch does nothing.
                    if (ChatActivity.recorder == null) {
                        AppCompatActivity activity = chatActivity.activity;
                        // Each recording gets a new file in the cache directory, named by the
                        // start time in milliseconds.
                        File file = new File(activity.getCacheDir(), "vocal-" + System.currentTimeMillis() + ".m4a");
                        MediaRecorder recorder;
                        // API 31 and later use the constructor that takes a Context; older
                        // versions only offer the no-argument one.
                        if (Build.VERSION.SDK_INT >= 31) {
                            recorder = new MediaRecorder(activity);
                        } else {
                            recorder = new MediaRecorder();
                        }
                        try {
                            // MediaRecorder needs this order: source, then output format, then
                            // encoder and its settings, then output file, prepare and start; here
                            // AAC at 22050 Hz and 32000 bit/s in an MPEG-4 container.
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            recorder.setAudioSamplingRate(22050);
                            recorder.setAudioEncodingBitRate(32000);
                            recorder.setOutputFile(file.getAbsolutePath());
                            recorder.prepare();
                            recorder.start();
                        } catch (Exception e) {
                            // On any setup failure the recorder is released, a release error is
                            // ignored, and the toast shows the exception message or a
                            // permission/hardware hint when it has none; no static state is set.
                            try {
                                recorder.release();
                            } catch (Throwable th) {
                                ResultKt.createFailure(th);
                            }
                            StringBuilder sb = new StringBuilder("Micro indisponible : ");
                            String message = e.getMessage();
                            if (message == null) {
                                message = "permission ou matériel";
                            }
                            sb.append(message);
                            chatActivity.toast(sb.toString());
                            return;
                        }
                        // Static recording state is set only after start() succeeded, so a failed
                        // start leaves recorder null and kind 9 will try again.
                        ChatActivity.recorder = recorder;
                        ChatActivity.recordingFile = file;
                        ChatActivity.recordingPeerId = this.peerId;
                        ChatActivity.recordingPeerName = this.secondId;
                        ChatActivity.recordingStartedAt = System.currentTimeMillis();
                        // The waveform display is reset to a flat level of 0.08 in every slot.
                        float[] levels = ChatActivity.waveformLevels;
                        int length = levels.length;
                        for (int index = 0; index < length; index++) {
                            levels[index] = 0.08f;
                        }
                        chatActivity.toast("Enregistrement… appuyez sur ■ pour envoyer");
                        // An older ticker or level sampler is removed before the new one is
                        // posted, so only one of each runs on recordingHandler; the ticker fires
                        // once after 60000 ms, one minute, while the sampler starts at once.
                        Handler handler = ChatActivity.recordingHandler;
                        Runnable runnable = ChatActivity.recordingTicker;
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        ChatActivity.recordingTicker = new ChatRunnable(chatActivity, 2);
                        handler.postDelayed(ChatActivity.recordingTicker, 60000L);
                        Runnable runnable2 = ChatActivity.levelSampler;
                        if (runnable2 != null) {
                            handler.removeCallbacks(runnable2);
                        }
                        ChatActivity.levelSampler = new RecordingLevelSampler(10, chatActivity);
                        handler.post(ChatActivity.levelSampler);
                        chatActivity.showConversation(this.peerId, this.secondId, false);
                    }
                    return;
                }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown as is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
