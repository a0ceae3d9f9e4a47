/*
 * Runs one direct voice call at a time, with all its state in static fields shared by every
 * caller. Remote control messages enter through handleSignal, which moves callState from IDLE to
 * INCOMING on an invite, from OUTGOING to ACTIVE on a matching accept, and back to IDLE through
 * stopCall on reject, end or busy. acceptCall, rejectCall and endCall are the local side and reply
 * through sendSignal. startCall opens the microphone and speaker and starts the sending thread,
 * and stopCall tears them down and resets frame numbers and codec state; of these methods only
 * handleSignal is synchronized.
 */
package app.chat;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.nordevex.baobab.NearActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.ResultKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Appels vocaux directs entre pairs Near.
 *
 * Contrôle d'appel (invite/accept/reject/end/busy) par messages JSON « call », envoyés via
 * la même plomberie que les messages (sendSignal : BLE et maillage). Le media suit des
 * messages « callAudio » : micro AudioRecord (8 kHz / 16-bit / mono), échantillons codés
 * sur 4 bits, en base64 → décodage → AudioTrack (voie VOICE_COMMUNICATION).
 *
 * L'audio reçu n'est joué que s'il vient du pair de l'appel en cours et si son `cid` est vide
 * ou correspond à cet appel.
 */
public abstract class NearCallController {

    /**
     * Source of the BLE and mesh transports for sendSignal; while it is null every send returns
     * false.
     */
    public static volatile MeshCallListener callListener;
    /**
     * Peer of the current call, set by an accepted invite and cleared by stopCall; reject, end,
     * busy and audio messages are ignored unless their sender matches it.
     */
    public static volatile String remotePeerId;
    /**
     * Id of the current call; incoming accept, end and audio messages are matched against it, and
     * stopCall clears it.
     */
    public static volatile String callId;
    /**
     * Sending thread from startCall; stopCall waits up to 400 ms for it and then drops the
     * reference.
     */
    public static Thread callThread;
    /**
     * Created by startCall, and stopped and released by stopCall; incoming audio is only written
     * while speakerTrack is non-null.
     */
    public static AudioRecord micRecorder;
    public static AudioTrack speakerTrack;
    public static int frameCounter;
    /**
     * The highest callAudio frame number played in this call. Each frame may come twice (BLE and
     * Nearby); only the first copy is played.
     */
    public static int lastRxFrame = -1;
    /**
     * Status text is posted to the main looper so that callers on any thread can report it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile CallPhase callState = CallPhase.IDLE;
    /**
     * Set by startCall through compareAndSet, so a second start is ignored while a call runs;
     * stopCall clears it before waiting for callThread.
     */
    public static final AtomicBoolean callRunning = new AtomicBoolean(false);
    /**
     * Encoder and decoder states are reset to predictor 0 and index 0 at both start and stop, so
     * no call inherits the previous call's prediction.
     */
    public static final AdpcmState txState = new AdpcmState();
    public static final AdpcmState rxState = new AdpcmState();

    /**
     * Answers only while INCOMING with both peer and call id known; otherwise it returns without
     * sending. The state becomes ACTIVE before startCall, so audio from the peer passes the ACTIVE
     * check as soon as the speaker exists.
     */
    public static void acceptCall(){
        try {
            String to = remotePeerId;
            if (to == null) return;
            String myCid = callId;
            if (myCid == null) return;
            if (callState != CallPhase.INCOMING) return;
            JSONObject json = new JSONObject()
                    .put("t", "call")
                    .put("op", "accept")
                    .put("cid", myCid)
                    .put("to", to);
            Intrinsics.checkNotNullExpressionValue(json, "put(...)");
            sendSignal(to, json);
            callState = CallPhase.ACTIVE;
            startCall(to);
            postStatus("En appel");
        } catch (Throwable th) {
            // JSONException is checked, so rethrow hands it on unchanged without a throws clause.
            throw rethrow(th);
        }
    }

    /**
     * Tries BLE and then the mesh, always both, and returns true if either took the message. A
     * listener of kind 0 is owned by a BrowserActivity, and any other kind by a NearActivity.
     */
    public static boolean sendSignal(String peerUserId, JSONObject json) throws JSONException {
        MeshCallListener meshListener = callListener;
        if (meshListener == null) return false;
        // The cast assumes every listener is a NearCallbacks; any other MeshCallListener throws
        // ClassCastException here.
        NearCallbacks listener = (NearCallbacks) meshListener;
        int kind = listener.kind;
        AppCompatActivity owner = listener.owner;
        switch (kind){
            case 0: {
                Intrinsics.checkNotNullParameter(peerUserId, "peerUserId");
                BrowserActivity host = (BrowserActivity) owner;
                boolean sentBle = false;
                {
                    Ble ble = host.nearBle;
                    if(ble != null && ble.sendTo(peerUserId, json)){
                        sentBle = true;
                    }
                }
                boolean sentMesh = false;
                {
                    Mesh mesh = host.nearMesh;
                    if(mesh != null && mesh.sendToPeer(peerUserId, json)){
                        sentMesh = true;
                    }
                }
                // The result is false only when each transport is missing or refused the message.
                return (sentBle || sentMesh);
            }
            default: {
                Intrinsics.checkNotNullParameter(peerUserId, "peerUserId");
                NearActivity activity = (NearActivity) owner;
                boolean sentBle = false;
                {
                    Ble ble = activity.nearBle;
                    if(ble != null && ble.sendTo(peerUserId, json)){
                        sentBle = true;
                    }
                }
                boolean sentMesh = false;
                Mesh mesh = activity.nearMesh;
                if(mesh != null && mesh.sendToPeer(peerUserId, json)){
                    sentMesh = true;
                }
                return  (sentBle || sentMesh);
            }
        }
    }

    /**
     * Synchronized on the class, so messages from BLE and the mesh are handled one at a time, and
     * the frame check and the shared rxState see them in order.
     */
    public static synchronized void handleSignal(String fromPeerId, JSONObject json, String myUserId) throws JSONException {
        Intrinsics.checkNotNullParameter(fromPeerId, "fromPeerId");
        Intrinsics.checkNotNullParameter(myUserId, "myUserId");
        String type = json.optString("t");
        if (Intrinsics.areEqual(type, "call")){
            String op = json.optString("op");
            String cid = json.optString("cid");
            String to = json.optString("to");
            Intrinsics.checkNotNull(to);
            // A call message is handled when its to field is blank or names this user, ignoring
            // case, or when it is an invite whatever its to field says. For example, to = "ABC"
            // with myUserId = "abc" is accepted.
            if ((StringsKt.isBlank(to) || Intrinsics.areEqual(to, myUserId) || StringsKt.equals(to, myUserId, true) || Intrinsics.areEqual(op, "invite")) && op != null) {
                switch (op){
                    case "invite":
                        // Any invite while not IDLE gets a busy reply carrying the caller's own
                        // cid, and the current call is left untouched.
                        if(callState != CallPhase.IDLE){
                            JSONObject busy = new JSONObject()
                                    .put("t", "call")
                                    .put("op", "busy")
                                    .put("cid", cid)
                                    .put("to", fromPeerId);
                            Intrinsics.checkNotNullExpressionValue(busy, "put(...)");
                            sendSignal(fromPeerId, busy);
                            return;
                        }
                        // An invite only records the caller and its cid; nothing is sent and no
                        // audio starts until acceptCall.
                        remotePeerId = fromPeerId;
                        callId = cid;
                        callState = CallPhase.INCOMING;
                        postStatus("Appel entrant");
                        return;
                    case "accept":
                        // An accept counts only while OUTGOING and with the same cid, so a late
                        // accept for an earlier call changes nothing.
                        if (callState != CallPhase.OUTGOING || !Intrinsics.areEqual(cid, callId)) return;
                        callState = CallPhase.ACTIVE;
                        startCall(fromPeerId);
                        postStatus("En appel");
                        return;
                    case "reject":
                    case "end":
                    case "busy":
                        Intrinsics.checkNotNull(cid);
                        // Only the call's peer ends it; a blank call id, or none held, matches
                        // its call whatever the state.
                        if (NearStore.sameIdentity(fromPeerId, remotePeerId)
                                && (StringsKt.isBlank(cid) || callId == null || Intrinsics.areEqual(cid, callId))) {
                            stopCall(Intrinsics.areEqual(op, "reject")
                                    ? "Appel refus\u00e9"
                                    : Intrinsics.areEqual(op, "busy") ? "Occup\u00e9" : "Fin d\u2019appel");
                            return;
                        }
                        return;
                    default:
                    }
            }
        } else if (Intrinsics.areEqual(type, "callAudio") && callState == CallPhase.ACTIVE) {
            // Seul le pair de l'appel en cours peut fournir l'audio joué.
            if (!NearStore.sameIdentity(fromPeerId, remotePeerId)) return;
            String audioCid = json.optString("cid");
            Intrinsics.checkNotNull(audioCid);
            if (StringsKt.isBlank(audioCid) || callId == null || Intrinsics.areEqual(audioCid, callId)) {
                // A frame number not above the last one played is a copy (or late): it is dropped.
                int frame = json.optInt("s", -1);
                // Frames without an s field read as -1; they skip the duplicate check, are always
                // played and leave lastRxFrame unchanged. With lastRxFrame = 5, frame 5 is
                // dropped, 7 is played, and a late 6 is then dropped.
                if (frame >= 0) {
                    if (frame <= lastRxFrame) return;
                    lastRxFrame = frame;
                }
                String data = json.optString("d");
                Intrinsics.checkNotNull(data);
                if (!StringsKt.isBlank(data)) {
                    Object decoded;
                    try {
                        // Malformed base64 makes Base64.decode throw IllegalArgumentException; the
                        // failure is wrapped as a Result failure and becomes null below, so the
                        // frame is silently dropped.
                        decoded = Base64.decode(data, Base64.NO_WRAP);
                    } catch (Throwable th) {
                        decoded = ResultKt.createFailure(th);
                    }
                    byte[] adpcm = (byte[]) (decoded instanceof kotlin.Result.Failure ? null : decoded);
                    if (adpcm != null) {
                        AudioTrack track = speakerTrack;
                        // Audio that arrives before startCall has built the speaker, or after
                        // stopCall, is discarded.
                        if (track != null) {
                            AdpcmState st = rxState;
                            Intrinsics.checkNotNullParameter(st, "st");
                            if (adpcm.length != 0) {
                                // Deux échantillons de 4 bits par octet : quartet bas puis quartet haut.
                                short[] pcm = new short[adpcm.length * 2];
                                int pi = 0;
                                for (byte b : adpcm) {
                                    // Masking with 255 treats the byte as unsigned. Byte -17
                                    // becomes 239 (0xEF), giving a low nibble of 15 and then a
                                    // high nibble of 14.
                                    int packed = b & 255;
                                    int next = pi + 1;
                                    pcm[pi] = (short) AdpcmCodec.decodeSample(packed & 15, st);
                                    pi = next + 1;
                                    pcm[next] = (short) AdpcmCodec.decodeSample((packed >> 4) & 15, st);
                                }
                                // Each byte yields two samples, so 160 bytes become 320 samples,
                                // which is 40 ms at 8 kHz. Decoding goes through rxState, which
                                // every frame of the call shares, so frames are decoded in the
                                // order they are handled.
                                track.write(pcm, 0, pcm.length);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends end only when a peer and call id are known and the call is not IDLE, but always calls
     * stopCall, so local resources and state are reset even when nothing can be sent.
     */
    public static void endCall() {
        try {
            String myUid = callId;
            String remoteUid = remotePeerId;
            if (!(remoteUid == null || myUid == null) && callState != CallPhase.IDLE) {
                JSONObject json = new JSONObject()
                        .put("t", "call")
                        .put("op", "end")
                        .put("cid", myUid)
                        .put("to", remoteUid);
                Intrinsics.checkNotNullExpressionValue(json, "put(...)");
                sendSignal(remoteUid, json);
            }
            stopCall("Fin d\u2019appel");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static void postStatus(String msg) {
        mainHandler.post(new TargetRunnable(8,msg));
    }

    /**
     * Sends reject whenever peer and call id are known, whatever callState is, and then stops the
     * call; with either missing it returns at once and leaves the state as it is.
     */
    public static void rejectCall() {
        try {
            String to = remotePeerId;
            if (to == null) return;
            String myCid = callId;
            if (myCid == null) return;
            JSONObject json = new JSONObject()
                    .put("t", "call")
                    .put("op", "reject")
                    .put("cid", myCid)
                    .put("to", to);
            Intrinsics.checkNotNullExpressionValue(json, "put(...)");
            sendSignal(to, json);
            stopCall("Appel refus\u00e9");
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Tears down in a fixed order: clear callRunning, wait for the sender thread, then stop and
     * release the recorder and the track. Each stop and release has its own try block, so one that
     * throws, such as stop on a recorder that never started, does not skip the rest.
     */
    public static void stopCall(String  msg){
        callRunning.set(false);
        try {
            Thread callThread = NearCallController.callThread;
            if(callThread != null){
                // The wait is capped at 400 ms; after that stopCall goes on and releases the
                // recorder even if the thread has not ended.
                callThread.join(400L);
            }
        } catch (Throwable ignored) {
        }
        callThread = null;

        try {
            AudioRecord micRecorder = NearCallController.micRecorder;
            if(micRecorder != null){
                micRecorder.stop();
            }
        } catch (Throwable ignored) {
        }

        try {
            AudioRecord micRecorder1 = NearCallController.micRecorder;
            if(micRecorder1 != null){
                micRecorder1.release();
            }
        } catch (Throwable ignored) {
        }

        NearCallController.micRecorder = null;

        try {
            AudioTrack speakerTrack = NearCallController.speakerTrack;
            if(speakerTrack != null){
                speakerTrack.stop();
            }
        } catch (Throwable ignored) {
        }

        try {
            AudioTrack speakerTrack1 = NearCallController.speakerTrack;
            if(speakerTrack1 != null){
                speakerTrack1.release();
            }
        } catch (Throwable ignored) {
        }

        NearCallController.speakerTrack = null;
        // lastRxFrame goes back to -1 so that frame 0 of the next call is played.
        callState = CallPhase.IDLE;
        remotePeerId = null;
        callId = null;
        frameCounter = 0;
        lastRxFrame = -1;

        AdpcmState tx = txState;
        tx.predictor = 0;
        tx.index = 0;
        AdpcmState rx = rxState;
        rx.predictor = 0;
        rx.index = 0;
        postStatus(msg);
    }

    /**
     * Opens an 8 kHz mono 16-bit recorder and a matching voice-communication stream track, starts
     * both, and launches the sender thread. Counters and codec states are reset before any audio
     * can flow.
     */
    public static void startCall(String peerUserId) {
        AtomicBoolean callRunning = NearCallController.callRunning;
        // Only the first caller proceeds; any later startCall returns here until stopCall clears
        // the flag.
        if(!callRunning.compareAndSet(false, true)) return;
        AdpcmState tx = txState;
        tx.predictor = 0;
        tx.index = 0;
        AdpcmState rx = rxState;
        rx.predictor = 0;
        rx.index = 0;
        frameCounter = 0;
        lastRxFrame = -1;
        // Tampon minimal de 640 octets, soit 40 ms en PCM 16 bits à 8 kHz.
        int minRec = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if(minRec < 640){
            minRec = 640;
        }
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRec);
        // When the recorder fails to initialise, the flag is cleared so a later startCall can try
        // again, and the user is told the microphone is unavailable.
        if(rec.getState() != AudioRecord.STATE_INITIALIZED){
            callRunning.set(false);
            rec.release();
            postStatus("Micro indisponible");
            return;
        }
        micRecorder = rec;

        int minPlay = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        if(minPlay < 640){
            minPlay = 640;
        }

        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(8000)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                        .setBufferSizeInBytes(minPlay)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
        Intrinsics.checkNotNullExpressionValue(track, "build(...)");
        speakerTrack = track;
        track.play();
        rec.startRecording();
        String myCid = callId;
        // The sender thread needs the call id. It is started at once as a daemon named
        // near-mesh-call, with its priority left unchanged, and runs RequestTask on the recorder,
        // the id and the peer.
        if(myCid == null) return;
        callThread = ThreadsKt.thread(true, true, null, "near-mesh-call", -1, new RequestTask(rec,myCid,peerUserId));
    }

    /**
     * Throws th as it is: the unchecked cast to T lets a checked exception escape without being
     * declared, and the RuntimeException return type only lets callers write throw rethrow(th).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
