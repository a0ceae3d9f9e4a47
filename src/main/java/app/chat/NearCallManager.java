/*
 * Holds the state of one WebRTC audio call in static fields, with signalling carried as text
 * messages prefixed "NEARCALL:". Incoming signals enter through handleIncoming and are applied on
 * the main thread. answerCall moves an INCOMING call to ACTIVE, builds the factory and peer
 * connection and applies the stored offer. rejectCall and endCall tear everything down and return
 * to IDLE. postStatus and the registered CallSignaler carry status text to the screen and send
 * outgoing signals. peerConnection, peerId and callId are single slots, so only one call exists at
 * a time.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import androidx.core.app.NotificationManagerCompat;
import app.nearby.NotificationHelper;

/** Gère les appels audio WebRTC. */
public final class NearCallManager {

    /**
     * Prefix marking a chat text as a call signal; isCallMessage, handleIncoming and buildSignal
     * all rely on it.
     */
    private static final String SIG = "NEARCALL:";

    public static final NearCallManager INSTANCE = new NearCallManager();

    public static volatile CallPhase phase = CallPhase.IDLE;
    public static volatile String peerId = null;
    public static volatile String callId = null;
    public static volatile boolean callActive = false;
    /** Set once the peer connection reports it is connected (PeerObserver); endCall clears it. */
    public static volatile boolean mediaConnected = false;
    public static volatile String offerSdp = null;
    /**
     * Insertion-ordered, so the first element is always the oldest id, which lets handleIncoming
     * evict through the iterator's first entry.
     */
    public static final LinkedHashSet<String> processedIds = new LinkedHashSet<>();
    /**
     * Candidates waiting for a peer connection that has a remote description;
     * flushPendingCandidates applies and empties them, and endCall drops them.
     */
    public static final ArrayList<IceCandidate> pendingCandidates = new ArrayList<>();

    public static CallSignaler signaler;
    public static Context appContext;
    public static Runnable timeoutRunnable;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final AtomicBoolean factoryInitialized = new AtomicBoolean(false);
    public static PeerConnectionFactory factory;
    public static PeerConnection peerConnection;
    public static AudioTrack audioTrack;
    public static AudioSource audioSource;
    public static AudioFocusRequest audioFocusRequest;

    public static boolean isCallMessage(String text) {
        // Leading whitespace is ignored and the match is case-sensitive, so "  NEARCALL:end:c1:"
        // counts but "nearcall:end" does not.
        return StringsKt.startsWith(StringsKt.trimStart(text).toString(), SIG, false);
    }

    /**
     * The inbound half of the signalling. A pulled message from fromUserId whose text is a call
     * signal is applied on the main thread (CallStateRunnable kind 3), and true tells the caller to
     * keep it out of the conversation. A message id seen before is not applied again; the last 500
     * ids are remembered.
     */
    public static boolean handleIncoming(String msgId, String fromUserId, String text) {
        if (fromUserId == null || text == null || !isCallMessage(text)) return false;
        if (msgId != null) {
            synchronized (processedIds) {
                if (!processedIds.add(msgId)) return true;
                // Cap of 500: adding the 501st id removes the oldest, keeping the set at 500.
                if (processedIds.size() > 500) {
                    Iterator<String> oldest = processedIds.iterator();
                    oldest.next();
                    oldest.remove();
                }
            }
        }
        // "NEARCALL:<op>:<cid>:<payload>": the payload (base64) holds no ':', and may be empty.
        String[] parts = StringsKt.trimStart(text).toString().substring(SIG.length()).split(":", 3);
        // With limit 3, "NEARCALL:answered:c1" gives op "answered" and cid "c1", and the missing
        // payload defaults to "". A bare "NEARCALL:" gives an empty op and cid.
        String op = parts[0];
        String cid = parts.length > 1 ? parts[1] : "";
        String payload = parts.length > 2 ? parts[2] : "";
        // The signal is posted rather than applied here, so state changes happen on the main
        // thread and this method returns at once.
        mainHandler.post(new CallStateRunnable(fromUserId, op, cid, payload));
        return true;
    }

    public static void postStatus(String txt) {
        // Does nothing without a registered signaler. The phase and peer id are read now and
        // passed along, and the signaler's browser is used when its activity is null.
        CallSignaler sig = signaler;
        if (sig != null) {
            CallPhase current = phase;
            String pid = peerId;
            Activity activity = sig.activity;
            if (activity == null) activity = sig.browser;
            activity.runOnUiThread(new CallStateRunnable(1, current, activity, pid, txt));
        }
    }

    /**
     * Example: buildSignal("end", "c1", "") gives "NEARCALL:end:c1:", which handleIncoming splits
     * back into op, cid and an empty payload.
     */
    public static String buildSignal(String type, String callId, String payload) {
        return SIG + type + ":" + callId + ":" + payload;
    }

    /**
     * The base64 alphabet has no ':', so the payload survives the three-way split in
     * handleIncoming, and the "b64." tag tells decodePayload how to read it.
     */
    public static String encodeBase64Payload(String text) {
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        return "b64." + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Two formats. A "b64." prefix is base64-decoded, and the input is returned unchanged if
     * decoding fails. Anything else is URL-decoded with '+' first turned into %20; if that fails,
     * '+' is simply replaced by a space.
     */
    public static String decodePayload(String encoded) {
        if (StringsKt.startsWith(encoded, "b64.", false)) {
            try {
                byte[] decoded = Base64.decode(encoded.substring(4), Base64.NO_WRAP);
                return new String(decoded, Charsets.UTF_8);
            } catch (Exception ignored) {
                return encoded;
            }
        }
        try {
            return URLDecoder.decode(StringsKt.replace(encoded, "+", "%20", false), "UTF-8");
        } catch (Exception ignored) {
            return StringsKt.replace(encoded, "+", " ", false);
        }
    }

    public static void cancelTimeout() {
        if (timeoutRunnable != null) mainHandler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
    }

    /**
     * Double-checked initialization: the first check skips locking once ready, and the second,
     * inside the lock, stops two threads from both building a factory. The flag is set last, after
     * factory is assigned.
     */
    public final void initFactory(Context ctx) {
        if (factoryInitialized.get()) return;
        synchronized (this) {
            if (factoryInitialized.get()) return;
            PeerConnectionFactory.InitializationOptions opts =
                    PeerConnectionFactory.InitializationOptions.builder(ctx)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions();
            PeerConnectionFactory.initialize(opts);
            JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(ctx)
                    .setUseHardwareAcousticEchoCanceler(true)
                    .setUseHardwareNoiseSuppressor(true)
                    .createAudioDeviceModule();
            factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .createPeerConnectionFactory();
            factoryInitialized.set(true);
        }
    }

    /**
     * Builds the peer connection at most once, returning early if one exists or if initFactory has
     * produced no factory. It switches audio to communication mode with the speaker on and takes
     * transient audio focus. It then adds one enabled local audio track, and endCall later
     * releases all of these.
     */
    public static void createPeerConnection() {
        if (peerConnection != null) return;
        PeerConnectionFactory f = factory;
        if (f == null) return;

        List<PeerConnection.IceServer> iceServers = CollectionsKt.listOf(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        );
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(iceServers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        peerConnection = f.createPeerConnection(config, new PeerObserver());

        Object audioMgr = appContext != null
                ? appContext.getSystemService(Context.AUDIO_SERVICE) : null;
        AudioManager am = audioMgr instanceof AudioManager ? (AudioManager) audioMgr : null;
        if (am != null) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (am != null) am.setSpeakerphoneOn(true);
        // Focus is requested only with both a manager and a context, and the request is kept so
        // endCall can abandon the same one.
        if (am != null && appContext != null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .build();
            am.requestAudioFocus(audioFocusRequest);
        }

        audioSource = f.createAudioSource(new MediaConstraints());
        audioTrack = f.createAudioTrack("near_audio", audioSource);
        if (audioTrack != null) audioTrack.setEnabled(true);
        PeerConnection pc = peerConnection;
        if (pc != null) pc.addTrack(audioTrack, CollectionsKt.listOf("near_stream"));
    }

    public static void flushPendingCandidates() {
        PeerConnection pc = peerConnection;
        // Nothing is applied until a remote description exists; candidates stay queued for a later
        // flush.
        if (pc == null || pc.getRemoteDescription() == null) return;
        // The list is copied and cleared before the loop, so the loop works on a snapshot and the
        // queue is empty afterwards.
        Iterable copy = CollectionsKt.toList(pendingCandidates);
        pendingCandidates.clear();
        for (IceCandidate c : (Iterable<IceCandidate>) copy) pc.addIceCandidate(c);
    }

    /* ── Actions ── */
    public static void rejectCall() {
        String pid = peerId;
        String cid = callId;
        cancelTimeout();
        util.IncomingCallAlert.dismissIncomingAlert(appContext);
        Context ctx = appContext;
        if (ctx != null) {
            util.IncomingCallAlert.dismissIncomingAlert(ctx);
            NotificationManagerCompat.from(ctx).cancel(NotificationHelper.ID_CALL);
        }
        if (pid != null && cid != null && signaler != null)
            signaler.sendText(pid, buildSignal("reject", cid, ""));
        endCall(false);
        postStatus("Appel refusé");
    }

    /**
     * Does nothing unless the phase is INCOMING and peer id, call id and stored offer are all
     * present; once answered, the phase is ACTIVE, so a second call returns at once.
     */
    public final void answerCall() {
        CallPhase p = phase;
        if (p != CallPhase.INCOMING) return;
        String pid = peerId;
        if (pid == null) return;
        String cid = callId;
        if (cid == null) return;
        String offerRaw = offerSdp;
        if (offerRaw == null) return;

        cancelTimeout();
        util.IncomingCallAlert.dismissIncomingAlert(appContext);
        Context notifyCtx = appContext;
        if (notifyCtx != null) {
            util.IncomingCallAlert.dismissIncomingAlert(notifyCtx);
            NotificationManagerCompat.from(notifyCtx).cancel(NotificationHelper.ID_CALL);
        }
        callActive = true;
        phase = CallPhase.ACTIVE;
        postStatus("En communication");

        if (signaler != null)
            signaler.sendText(pid, buildSignal("answered", cid, ""));
        // The callee is ACTIVE at once; if the sound never connects, the call ends after 20 s.
        CallTimeoutTask connectTimeout = new CallTimeoutTask(0);
        // Kept in timeoutRunnable so that cancelTimeout, which endCall calls first, can remove it.
        timeoutRunnable = connectTimeout;
        mainHandler.postDelayed(connectTimeout, 20000L);

        Context ctx = appContext;
        if (ctx == null) return;
        initFactory(ctx);
        createPeerConnection();

        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, offerRaw);
        PeerConnection pc = peerConnection;
        if (pc != null) pc.setRemoteDescription(new SetSdpObserver(pid, cid), offer);
    }

    /**
     * Tears down in order: timeout and alerts, the optional end signal, media objects, call state,
     * then audio routing. With notify true, "end" is sent only while both ids exist and the phase
     * is not IDLE. Calling endCall twice therefore sends at most one signal.
     */
    public static void endCall(boolean notify) {
        cancelTimeout();
        util.IncomingCallAlert.dismissIncomingAlert(appContext);
        Context ctx = appContext;
        if (ctx != null) {
            util.IncomingCallAlert.dismissIncomingAlert(ctx);
            NotificationManagerCompat.from(ctx).cancel(NotificationHelper.ID_CALL);
        }
        String pid = peerId;
        String cid = callId;
        if (notify && pid != null && cid != null && phase != CallPhase.IDLE)
            if (signaler != null) signaler.sendText(pid, buildSignal("end", cid, ""));
        try { if (peerConnection != null) peerConnection.dispose(); } catch (Exception ignored) {}
        peerConnection = null;
        try { if (audioTrack != null) audioTrack.dispose(); } catch (Exception ignored) {}
        audioTrack = null;
        try { if (audioSource != null) audioSource.dispose(); } catch (Exception ignored) {}
        audioSource = null;
        phase = CallPhase.IDLE;
        peerId = null;
        callId = null;
        callActive = false;
        mediaConnected = false;
        offerSdp = null;
        pendingCandidates.clear();
        // Any error while releasing focus or restoring normal mode and speaker is caught, so
        // endCall still completes.
        try {
            Object audioMgr = appContext != null
                    ? appContext.getSystemService(Context.AUDIO_SERVICE) : null;
            AudioManager am = audioMgr instanceof AudioManager ? (AudioManager) audioMgr : null;
            AudioFocusRequest req = audioFocusRequest;
            if (req != null && am != null) am.abandonAudioFocusRequest(req);
            audioFocusRequest = null;
            if (am != null) am.setMode(AudioManager.MODE_NORMAL);
            if (am != null) am.setSpeakerphoneOn(false);
        } catch (Exception ignored) {}
    }
}
