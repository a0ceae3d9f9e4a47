/*
 * Hosts the nearby-contacts hub as views built in code: a scrolling hub and a full-screen chat
 * host stacked in one FrameLayout, both drawn by a fresh ChatActivity on each render. It merges
 * peers found by the mesh, by Ble and by the cloud directory into one sorted list with a text
 * fingerprint. It shows dialogs for incoming cloud and mesh calls and runs an accepted call only
 * after microphone permission is granted. One main-looper Handler drives the fast pull, the slow
 * sync and a debounced hub refresh, and onStart/onStop turn polling and radios on or off with
 * foreground state. nearStore is created in onCreate, and almost every other method needs it.
 */
package com.nordevex.baobab;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import app.chat.Ble;
import app.chat.CallPhase;
import app.chat.CallSignaler;
import app.chat.CaseInsensitiveTieComparator;
import app.chat.ChatActivity;
import app.chat.ContactNormalizer;
import app.chat.FastPullRunnable;
import app.chat.NearActivityTask;
import app.chat.NearCallController;
import app.chat.NearCallManager;
import app.chat.NearCallbacks;
import app.chat.NearStatusCallbacks;
import app.chat.CallAnswerClickListener;
import app.chat.CallDeclineClickListener;
import app.chat.NearFriend;
import app.chat.NearHubAction;
import app.chat.NearLambda;
import app.chat.NearPeer;
import app.chat.NearStoreComparator;
import app.chat.NearUriCallback;
import app.chat.NearStore;
import app.chat.NearSyncRunnable;
import app.chat.Mesh;
import app.chat.PendingTieBreakComparator;
import app.chat.ProfileSyncTask;
import app.chat.RenderHubTask;
import app.chat.RequestTask;
import app.chat.CloudResult;
import app.chat.StatelessAction;
import app.chat.TargetRunnable;

import app.nearby.NotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import near.chat.NearMessenger;

import util.IncomingCallAlert;

public final class NearActivity extends AppCompatActivity implements NearRuntime {

    /**
     * Delays in milliseconds: SLOW_SYNC_MS feeds scheduleSlowSync, and the FAST_PULL values are
     * chosen by pullDelayMs.
     */
    private static final long SLOW_SYNC_MS = 45_000L;
    private static final long FAST_PULL_MAX_MS = 30_000L;
    private static final long FAST_PULL_MIN_MS = 12_000L;
    private static final long FAST_PULL_BACKGROUND_MS = 20_000L;
    private static final long FAST_PULL_CALL_MS = 2_000L;

    /**
     * Replaced as a whole list, never changed in place, so readers can iterate a snapshot; emptied
     * when the radar is off.
     */
    public List<NearPeer> nearPeers = CollectionsKt.emptyList();
    /**
     * Read by mergeNearPeers, which adds only the entries that do not match an id already found
     * nearby.
     */
    public List<NearPeer> cloudPeers = CollectionsKt.emptyList();
    public NearStore nearStore;
    public Mesh nearMesh;
    public Ble nearBle;
    public boolean nearRadarEnabled;
    public String nearStatus = "";
    /**
     * Joined summary of the last merged list; mergeNearPeers resets it to "" when the radar is
     * disabled.
     */
    public String lastNearPeerFingerprint = "";
    /**
     * True while a hub refresh is posted but not yet run, so further requests in that window
     * collapse into one render.
     */
    private boolean nearHubRefreshScheduled;
    public boolean fastPullBusy;
    /**
     * Set in onStart and cleared in onStop; pullDelayMs, scheduleFastPull and scheduleSlowSync all
     * read it.
     */
    public boolean appInForeground;
    /**
     * At most one cloud call prompt exists; the dialog's dismiss listener sets this back to null.
     */
    public AlertDialog incomingCloudDialog;
    public AlertDialog incomingMeshDialog;

    private ScrollView hubScroll;
    private LinearLayout hubContent;
    private LinearLayout nearChatHost;

    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread and may touch
     * views.
     */
    private final Handler nearPollHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept as a single instance so removeCallbacks can find and cancel the pending post before it
     * is posted again.
     */
    private final FastPullRunnable nearFastPull =
        new FastPullRunnable(this);

    private final NearSyncRunnable nearSlowSync =
        new NearSyncRunnable(this);

    /**
     * Launchers are registered as field initializers, so registration happens before the activity
     * starts, which registerForActivityResult requires.
     */
    public final ActivityResultLauncher pickNearAvatar =
        registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new NearUriCallback(this, 0));

    public final ActivityResultLauncher pickNearGallery =
        registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            new NearUriCallback(this, 1));

    public final ActivityResultLauncher pickNearChatMedia =
        registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            new NearUriCallback(this, 2));

    private final ActivityResultLauncher requestNearPermissions =
        registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new NearUriCallback(this, 3));

    private final ActivityResultLauncher requestRecordAudio =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            new NearUriCallback(this, 4));

    /**
     * Action waiting on the microphone permission dialog; a second request made before the result
     * arrives replaces the first.
     */
    private Function0 pendingRecordAudioGranted;

    /**
     * Puts the application context and a new signaler into static fields of NearCallManager, so
     * they outlive this activity until onDestroy clears them.
     */
    private void bindCloudCall() {
        CallSignaler signaler = new CallSignaler(this);
        NearCallManager.appContext = getApplicationContext();
        NearCallManager.signaler = signaler;
        NearCallManager.INSTANCE.initFactory(
            getApplicationContext());
    }

    /**
     * True while a call rings, dials or is live; onStop uses it to keep the fast pull running in
     * the background.
     */
    public boolean callNeedsNetwork() {
        CallPhase phase = NearCallManager.phase;
        return phase == CallPhase.INCOMING
            || phase == CallPhase.OUTGOING
            || phase == CallPhase.ACTIVE;
    }

    /**
     * Converts dp to pixels with truncation, e.g. 16 dp at density 2.75 gives 44.0, so 44 px.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the permission list by API level: 31 and up add the three Bluetooth permissions, 33
     * and up add NEARBY_WIFI_DEVICES, and older releases add ACCESS_FINE_LOCATION instead. On API
     * 30 the list is therefore only location. The scan starts at once when nothing is missing;
     * otherwise only the missing permissions are requested, and the scan waits for
     * applyNearPermissionResult.
     */
    public void ensureNearPermissionsAndScan() {
        List<String> perms = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Collections.addAll(perms,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        } else {
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        List<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p)
                != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }

        if (missing.isEmpty()) {
            startNearScan();
        } else {
            requestNearPermissions.launch(
                missing.toArray(new String[0]));
        }
    }

    /**
     * Runs onGranted immediately when the microphone is already allowed; otherwise stores it, and
     * applyRecordAudioResult runs or drops it when the answer arrives.
     */
    public void ensureRecordAudio(Function0 onGranted) {
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            onGranted.invoke();
            return;
        }
        pendingRecordAudioGranted = onGranted;
        requestRecordAudio.launch(Manifest.permission.RECORD_AUDIO);
    }

    // Entry points used by the listener and callback classes.
    public static void onMeshCallDeclined(
        NearActivity act, DialogInterface dialog, int which) {
        doDeclineMeshCall(act, dialog, which);
    }

    /**
     * Reads deep-link and notification extras. Several sources raise the call flag: the boolean
     * extra, a data host equal to "call" in any case (e.g. "CALL"), or a query parameter call=1.
     * The method needs nearStore, so it runs only after onCreate has built it.
     */
    private void handleOpenIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String peerId = intent.getStringExtra(
            "baobab_near_open_peer_id");
        String peerName = intent.getStringExtra(
            "baobab_near_open_peer_name");

        boolean openCall = intent.getBooleanExtra(
            "baobab_near_open_call", false)
            || StringsKt.equals(
            intent.getData() != null
                ? intent.getData().getHost() : null,
            "call", true)
            || "1".equals(intent.getData() != null
            ? intent.getData().getQueryParameter("call")
            : null);

        // Blank or absent peer ids are ignored; a peer that is not yet a friend is stored with the
        // given name, or "Contact" when no name is given.
        if (peerId != null && !StringsKt.isBlank(peerId)) {
            ChatActivity.currentPeerId = peerId;
            ChatActivity.pendingProfileId = null;
            if (peerName != null && !StringsKt.isBlank(peerName)) {
                ChatActivity.currentPeerName = peerName;
            }
            if (!nearStore.isFriend(peerId)) {
                nearStore.upsertFriend(
                    new NearFriend(
                        peerId,
                        peerName != null && !StringsKt.isBlank(peerName)
                            ? peerName : "Contact",
                        null, null,
                        0L,
                        null, null, 124, null));
            }
            // The messenger is opened only when NearMessenger reports the device online; offline,
            // only the current-peer fields change.
            if (NearMessenger.isOnline(this)) {
                NearMessenger.open(this, nearStore, peerId,
                    new NearLambda(this, 0));
            }
        }

        // The cloud call phase is checked first, so when both cloud and mesh report INCOMING only
        // the cloud prompt appears; when neither does, the call flag has no effect.
        if (openCall && peerId != null && !StringsKt.isBlank(peerId)) {
            if (NearCallManager.phase
                == CallPhase.INCOMING) {
                promptIncomingCloudCall(
                    peerId,
                    "Depuis la notification");
            } else if (NearCallController.callState
                == CallPhase.INCOMING) {
                promptIncomingMeshCall(
                    peerId,
                    "Depuis la notification");
            }
        }

        // An "add" link upserts the friend even if one already exists, and its id replaces any
        // current peer set above from the extras.
        Uri data = intent.getData();
        if (data != null) {
            String addId = data.getQueryParameter("add");
            if (addId != null && !StringsKt.isBlank(addId)) {
                String n = data.getQueryParameter("name");
                if (n == null || StringsKt.isBlank(n)) {
                    n = "Contact";
                }
                nearStore.upsertFriend(
                    new NearFriend(
                        addId, n, null, null,
                        0L,
                        null, null, 124, null));
                ChatActivity.currentPeerId = addId;
                ChatActivity.currentPeerName = n;
                ChatActivity.pendingProfileId = null;
            }
        }
    }

    public static void onAvatarPicked(
        NearActivity act, android.net.Uri uri) {
        applyAvatarUri(act, uri);
    }

    public static void onCloudCallAccepted(
        NearActivity act, String peerUserId,
        String name, DialogInterface dialog, int which) {
        doAcceptCloudCall(act, peerUserId, name, dialog, which);
    }

    public static void onCloudCallDeclined(
        NearActivity act, DialogInterface dialog, int which) {
        doDeclineCloudCall(act, dialog, which);
    }

    public static void onRecordAudioResult(
        NearActivity act, boolean granted) {
        applyRecordAudioResult(act, granted);
    }

    public static void onMeshCallAccepted(
        NearActivity act, String peerUserId,
        String name, DialogInterface dialog, int which) {
        doAcceptMeshCall(act, peerUserId, name, dialog, which);
    }

    /**
     * Rebuilds nearPeers from every source. Mesh peers go in first, then Ble peers; a Ble peer
     * with the exact same userId overwrites the mesh value but keeps the mesh entry's place in the
     * LinkedHashMap. Cloud peers are keyed by their normalized id, falling back to the raw id when
     * normalization returns null. A cloud peer is added only if NearStore.sameId matches none of
     * the keys already present, so nearby entries win. Each cloud peer scans every key, so the
     * cost grows with nearby count times cloud count.
     */
    public void mergeNearPeers() {
        if (!nearRadarEnabled) {
            nearPeers = CollectionsKt.emptyList();
            lastNearPeerFingerprint = "";
            return;
        }

        Map<String, NearPeer> merged = new LinkedHashMap<>();
        if (nearMesh != null) {
            for (NearPeer p : nearMesh.peerList()) {
                merged.put(p.userId, p);
            }
        }
        if (nearBle != null) {
            for (NearPeer p : nearBle.buildPeerList()) {
                merged.put(p.userId, p);
            }
        }
        for (NearPeer peer : cloudPeers) {
            String uid = ContactNormalizer.normalize(peer.userId);
            if (uid == null) {
                uid = peer.userId;
            }
            boolean exists = false;
            for (String k : merged.keySet()) {
                if (NearStore.sameId(k, uid)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                merged.put(uid, peer);
            }
        }

        // Sorted with the nested comparator chain; the result is a new list, not a view of the
        // map.
        List<NearPeer> list = CollectionsKt.sortedWith(
            merged.values(),
            new CaseInsensitiveTieComparator(
                new PendingTieBreakComparator(
                    new NearStoreComparator(this))));

        nearPeers = list;
        // A limit of -1 means nothing is truncated, so every peer contributes to the "|"-separated
        // fingerprint.
        lastNearPeerFingerprint = CollectionsKt.joinToString(
            list, "|", "", "", -1, "...", new NearLambda(this, 1));
    }

    public static WindowInsetsCompat onApplyInsets(
        View view, WindowInsetsCompat insets) {
        return applyInsets(view, insets);
    }

    public static void onChatMediaPicked(
        NearActivity act, android.net.Uri uri) {
        openChatWithMedia(act, uri);
    }

    /** Pads the view for the system bars; the bottom also clears the keyboard. */
    private static WindowInsetsCompat applyInsets(
        View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        // With a 48 px navigation bar and an 800 px keyboard, the bottom padding is 800; with the
        // keyboard hidden it falls back to 48. The insets are returned unconsumed, so child views
        // still receive them.
        int bottom = Math.max(bars.bottom, ime.bottom);
        v.setPadding(bars.left, bars.top, bars.right, bottom);
        return insets;
    }

    public static void onNearPermissionsResult(
        NearActivity act, Map<String, Boolean> result) {
        applyNearPermissionResult(act, result);
    }

    /**
     * A null uri means nothing was picked and changes nothing. Otherwise the avatar is stored,
     * sendHelloToAll and onSessionReady are called on whichever radios exist, and the hub is
     * redrawn.
     */
    private static void applyAvatarUri(
        NearActivity act, android.net.Uri uri) {
        if (uri != null) {
            act.nearStore.setAvatar(uri);
            if (act.nearMesh != null) {
                act.nearMesh.sendHelloToAll();
            }
            if (act.nearBle != null) {
                act.nearBle.onSessionReady();
            }
            act.renderNearHub();
        }
    }

    /**
     * Tries to keep long-term read access to the picked document, and ignores the
     * SecurityException if the provider refuses. pendingAttachmentUri must be set before
     * sendPendingAttachment runs. The throwaway ChatActivity gets no-op actions for every callback
     * except the two real ones.
     */
    private static void openChatWithMedia(
        NearActivity act, android.net.Uri uri) {
        if (uri != null) {
            try {
                act.getContentResolver()
                    .takePersistableUriPermission(
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            ChatActivity.pendingAttachmentUri = uri;
            new ChatActivity(
                act,
                act.hubScroll,
                act.hubContent,
                act.nearChatHost,
                act.nearStore,
                StatelessAction.nothing, StatelessAction.nothing,
                StatelessAction.nothing, StatelessAction.nothing,
                new NearLambda(act, 3),
                StatelessAction.nothing,
                StatelessAction.notScanning,
                StatelessAction.noPeers,
                StatelessAction.noStatus,
                new NearHubAction(act, 0))
                .sendPendingAttachment();
        }
    }

    /**
     * addGalleryPhoto returning null is shown as a full gallery and skips the radio calls; the hub
     * is redrawn in both cases.
     */
    private static void applyGalleryUri(
        NearActivity act, android.net.Uri uri) {
        if (uri != null) {
            if (act.nearStore.addGalleryPhoto(uri)
                == null) {
                Toast.makeText(
                    act, "Galerie pleine (max 10)",
                    Toast.LENGTH_SHORT).show();
            } else {
                if (act.nearMesh != null) {
                    act.nearMesh.sendHelloToAll();
                }
                if (act.nearBle != null) {
                    act.nearBle.onSessionReady();
                }
            }
            act.renderNearHub();
        }
    }

    /**
     * Returns early while a cloud prompt is already showing, so repeated triggers do not stack
     * dialogs. The caller's name is looked up in order: saved friend, nearby peer,
     * ChatActivity.currentPeerName, then "Contact Near". A friend whose displayName is null falls
     * through to the later sources.
     */
    public void promptIncomingCloudCall(
        String peerUserId, String source) {
        Dialog dialog = incomingCloudDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        NearFriend friend = null;
        for (NearFriend f : nearStore.loadFriends()) {
            if (NearStore.sameId(f.userId, peerUserId)) {
                friend = f;
                break;
            }
        }
        String name = friend != null
            ? friend.displayName : null;
        if (name == null) {
            NearPeer peer = null;
            for (NearPeer p : nearPeers) {
                if (NearStore.sameId(p.userId, peerUserId)) {
                    peer = p;
                    break;
                }
            }
            if (peer != null) {
                name = peer.displayName;
            } else {
                name = ChatActivity.currentPeerName;
                if (name == null) {
                    name = "Contact Near";
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Appel Near");
        builder.setMessage(
            name + " vous appelle (Internet).\n" + source);
        builder.setPositiveButton("Décrocher", new CallAnswerClickListener(
            1, this, peerUserId, name));
        builder.setNegativeButton("Refuser", new CallDeclineClickListener(this, 1));
        // Not cancelable, so only the two buttons close the dialog, and the dismiss listener then
        // clears incomingCloudDialog.
        builder.setCancelable(false);

        DialogInterface.OnDismissListener cleanup =
            d -> clearIncomingCloudDialog(NearActivity.this, d);
        builder.setOnDismissListener(cleanup);

        AlertDialog dlg = builder.show();
        incomingCloudDialog = dlg;
    }

    /**
     * Clears the ringing alert and the call notification first, then accepts only once the
     * microphone is allowed; if permission is denied, the RenderHubTask never runs.
     */
    private static void doAcceptCloudCall(
        NearActivity act, String peerUserId,
        String name, DialogInterface d, int w) {
        IncomingCallAlert.dismissIncomingAlert(act);
        NotificationManagerCompat.from(act).cancel(NotificationHelper.ID_CALL);
        act.ensureRecordAudio(
            new RenderHubTask(0, act, peerUserId, name));
    }

    /**
     * Declining needs no microphone, so it rejects the call at once after clearing the alert and
     * notification.
     */
    private static void doDeclineCloudCall(
        NearActivity act, DialogInterface d, int w) {
        IncomingCallAlert.dismissIncomingAlert(act);
        NotificationManagerCompat.from(act).cancel(NotificationHelper.ID_CALL);
        NearCallManager.rejectCall();
    }

    private static void clearIncomingCloudDialog(
        NearActivity act, DialogInterface d) {
        act.incomingCloudDialog = null;
    }

    /**
     * The name lookup skips the currentPeerName step used for cloud calls, and unlike the cloud
     * prompt, a mesh prompt replaces a visible one instead of being skipped.
     */
    public void promptIncomingMeshCall(
        String peerUserId, String source) {
        String name = null;
        for (NearFriend f : nearStore.loadFriends()) {
            if (NearStore.sameId(f.userId, peerUserId)) {
                name = f.displayName;
                break;
            }
        }
        if (name == null) {
            NearPeer peer = null;
            for (NearPeer p : nearPeers) {
                if (NearStore.sameId(p.userId, peerUserId)) {
                    peer = p;
                    break;
                }
            }
            if (peer != null) {
                name = peer.displayName;
            } else {
                name = "Contact Near";
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Appel mesh");
        builder.setMessage(
            name + " · " + source
            + "\nSans Internet (BLE / Nearby).");
        builder.setPositiveButton("Décrocher", new CallAnswerClickListener(
            0, this, peerUserId, name));
        builder.setNegativeButton("Refuser", new CallDeclineClickListener(this, 0));
        builder.setCancelable(false);
        // A newer prompt takes the place of the one still shown.
        if (incomingMeshDialog != null) {
            incomingMeshDialog.dismiss();
        }
        incomingMeshDialog = builder.show();
    }

    private static void doAcceptMeshCall(
        NearActivity act, String peerUserId,
        String name, DialogInterface d, int w) {
        IncomingCallAlert.dismissIncomingAlert(act);
        NotificationManagerCompat.from(act).cancel(NotificationHelper.ID_CALL);
        act.ensureRecordAudio(
            new RenderHubTask(1, act, peerUserId, name));
    }

    private static void doDeclineMeshCall(
        NearActivity act, DialogInterface d, int w) {
        IncomingCallAlert.dismissIncomingAlert(act);
        NotificationManagerCompat.from(act).cancel(NotificationHelper.ID_CALL);
        NearCallController.rejectCall();
    }

    /**
     * Picks the next fast-pull delay. It is 2 s while a call is INCOMING or OUTGOING, 20 s in the
     * background, 12 s with a chat open, and 30 s otherwise. An ACTIVE call is not in the first
     * test, so in the background it gets 20 s.
     */
    private long pullDelayMs() {
        CallPhase phase = NearCallManager.phase;
        if (phase == CallPhase.INCOMING
            || phase == CallPhase.OUTGOING) {
            return FAST_PULL_CALL_MS;
        }
        if (!appInForeground) {
            return FAST_PULL_BACKGROUND_MS;
        }
        return ChatActivity.currentPeerId != null
            ? FAST_PULL_MIN_MS : FAST_PULL_MAX_MS;
    }

    public static void onGalleryPicked(
        NearActivity act, android.net.Uri uri) {
        applyGalleryUri(act, uri);
    }

    /**
     * Strips surrounding whitespace and then every trailing slash, e.g. "  host/api// " becomes
     * "host/api". An empty result reports failure through the callback on the calling thread.
     * Otherwise the request runs on a new non-daemon thread that starts immediately with default
     * priority.
     */
    public void refreshCloudDirectory() {
        ProfileSyncTask cb = new ProfileSyncTask(0, this);
        String base = StringsKt.trimEnd(StringsKt.trim(
            nearStore.getNearApiUrl()).toString(), '/');
        if (base.isEmpty()) {
            cb.invoke(
                new CloudResult(false, "URL manquante", 0, 4, null),
                CollectionsKt.emptyList());
            return;
        }
        ThreadsKt.thread(
            true, false, null, null, -1,
            new RequestTask(base, cb, nearStore, 2));
    }

    /**
     * Builds a new ChatActivity with fresh callback objects on every call; this class keeps only
     * the three host views between renders.
     */
    public void renderNearHub() {
        new ChatActivity(
            this,
            hubScroll,
            hubContent,
            nearChatHost,
            nearStore,
            new NearHubAction(this, 2),
            new NearHubAction(this, 3),
            new NearHubAction(this, 4),
            new NearHubAction(this, 5),
            new NearLambda(this, 4),
            new NearHubAction(this, 6),
            new NearHubAction(this, 7),
            new NearHubAction(this, 8),
            new NearHubAction(this, 9),
            new NearHubAction(this, 1)).render();
    }

    /**
     * An empty result map, as when the request is cancelled, counts as not granted. Any single
     * denial shows the toast and leaves the scan stopped.
     */
    private static void applyNearPermissionResult(
        NearActivity act, Map<String, Boolean> result) {
        boolean allGranted = !result.isEmpty();
        for (boolean granted : result.values()) {
            if (!granted) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            act.startNearScan();
        } else {
            Toast.makeText(
                act,
                "Bluetooth / Nearby requis pour le radar",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pending action is cleared before it runs, so it can never run again on a later result.
     * On denial it is dropped.
     */
    private static void applyRecordAudioResult(
        NearActivity act, boolean granted) {
        Function0 pending = act.pendingRecordAudioGranted;
        act.pendingRecordAudioGranted = null;
        if (granted) {
            if (pending != null) {
                pending.invoke();
            }
        } else {
            Toast.makeText(
                act,
                "Micro requis pour les messages vocaux",
                Toast.LENGTH_LONG).show();
        }
    }

    public static void onHubRefreshDue(NearActivity act) {
        finishHubRefresh(act);
    }

    /**
     * Removing first keeps at most one fast pull queued. In the background it is queued only
     * during a call; because onStop clears appInForeground first, the delay is then 2 s for a
     * ringing or dialing call and 20 s for an active one.
     */
    public void scheduleFastPull() {
        nearPollHandler.removeCallbacks(nearFastPull);
        if (!appInForeground && !callNeedsNetwork()) {
            return;
        }
        nearPollHandler.postDelayed(
            nearFastPull, pullDelayMs());
    }

    /**
     * Skipped when the radar is off and no chat is open. Otherwise, calls within 350 ms produce a
     * single render; finishHubRefresh clears the flag before it renders.
     */
    public void scheduleNearHubRefresh() {
        if (!nearRadarEnabled
            && ChatActivity.currentPeerId == null) {
            return;
        }
        if (nearHubRefreshScheduled) {
            return;
        }
        nearHubRefreshScheduled = true;
        nearPollHandler.postDelayed(
            new NearActivityTask(this, 0), 350L);
    }

    private static void finishHubRefresh(NearActivity act) {
        act.nearHubRefreshScheduled = false;
        act.renderNearHub();
    }

    /**
     * Runs only in the foreground and always replaces any pending slow sync with a fresh 45 s
     * wait.
     */
    public void scheduleSlowSync() {
        nearPollHandler.removeCallbacks(nearSlowSync);
        if (!appInForeground) {
            return;
        }
        nearPollHandler.postDelayed(
            nearSlowSync, SLOW_SYNC_MS);
    }

    /**
     * Mesh and Ble are created once and reused after onStop's full stop, so onStart can restart
     * them. The mesh session starts only if it is not already started, and discovery is posted 450
     * ms later on the mesh's own handler. The call listener set here is cleared in onDestroy.
     */
    private void startNearScan() {
        nearRadarEnabled = true;
        if (nearMesh == null) {
            nearMesh = new Mesh(
                this, nearStore,
                new NearCallbacks(this, 1));
        }
        if (nearBle == null) {
            nearBle = new Ble(
                this, nearStore,
                new NearStatusCallbacks(this, 1));
        }
        Mesh mesh = nearMesh;
        if (mesh != null && !mesh.started) {
            mesh.startSession();
            // Discovery starts a little later, unless it is already running.
            if (mesh.started && !mesh.scanning) {
                TargetRunnable task = new TargetRunnable(7, mesh);
                mesh.handler.postDelayed(task, 450L);
            }
        }
        if (nearBle != null) {
            nearBle.start();
        }
        NearCallController.callListener =
            new NearCallbacks(this, 1);
        nearStatus = "Joignable + radar Nearby + BLE démarré";
        renderNearHub();
    }

    /** Radar off but stay reachable. */
    public void stopNearScan() {
        // Only discovery and scanning stop; the sessions stay up. lastNearPeerFingerprint is left
        // as it was, unlike the disabled path in mergeNearPeers.
        nearRadarEnabled = false;
        if (nearMesh != null) {
            nearMesh.stopDiscovery();
        }
        if (nearBle != null) {
            nearBle.stopScanning();
        }
        nearPeers = CollectionsKt.emptyList();
        nearStatus = "Joignable actif — radar arrêté";
        renderNearHub();
    }

    /**
     * Null until startNearScan first runs.
     */
    @Override
    public Ble nearBleOrNull() {
        return nearBle;
    }

    @Override
    public Mesh nearMeshOrNull() {
        return nearMesh;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Drawing edge to edge leaves all spacing to applyInsets on the root view.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(
            android.graphics.Color.parseColor("#0B1410"));
        getWindow().setNavigationBarColor(
            android.graphics.Color.parseColor("#0B1410"));

        // The store must exist before handleOpenIntent and renderNearHub run below.
        nearStore = new NearStore(this);

        NotificationHelper.createChannels(this);
        // Notification permission is asked for only on API 33 and up, and only when it is not yet
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                9912);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(
            android.graphics.Color.parseColor("#0B1410"));

        hubScroll = new ScrollView(this);
        hubScroll.setFillViewport(true);
        hubScroll.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        hubContent = new LinearLayout(this);
        hubContent.setOrientation(LinearLayout.VERTICAL);
        hubContent.setPadding(dp(16), dp(16), dp(16), dp(32));
        hubScroll.addView(hubContent,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        nearChatHost = new LinearLayout(this);
        nearChatHost.setOrientation(LinearLayout.VERTICAL);
        nearChatHost.setVisibility(View.GONE);
        nearChatHost.setBackgroundColor(
            android.graphics.Color.parseColor("#0B1410"));
        nearChatHost.setLayoutParams(
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // nearChatHost is added after hubScroll, so when made visible it draws over the hub; it
        // starts GONE.
        root.addView(hubScroll);
        root.addView(nearChatHost);
        setContentView(root);

        ViewCompat.setOnApplyWindowInsetsListener(
            root, NearActivity::onApplyInsets);

        // The call manager is bound before the intent is handled, so a call prompt opened from a
        // notification finds it ready.
        bindCloudCall();
        handleOpenIntent(getIntent());

        renderNearHub();
        // The background service starts only if the saved flag is true, and a failure to start it
        // does not stop the activity from opening.
        if (getSharedPreferences("baobab_near_background", MODE_PRIVATE)
            .getBoolean("enabled", false)) {
            try {
                NearBackgroundService.Companion.start(this);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels every pending pull, sync and refresh before the radios and call state are torn
        // down.
        nearPollHandler.removeCallbacksAndMessages(null);
        if (nearMesh != null) {
            nearMesh.stopAll();
        }
        if (nearBle != null) {
            nearBle.stop();
        }
        // The listener is cleared before stopCall, so this activity no longer receives call
        // callbacks while it is being destroyed.
        NearCallController.callListener = null;
        if (NearCallController.callState
            != CallPhase.IDLE) {
            NearCallController.stopCall("App coupé");
        }
        NearCallManager.cancelTimeout();
        NearCallManager.endCall(false);
        // Clearing the static references stops NearCallManager from holding the signaler or
        // context after this activity is gone.
        NearCallManager.signaler = null;
        NearCallManager.appContext = null;
        if (incomingCloudDialog != null) {
            incomingCloudDialog.dismiss();
        }
        incomingCloudDialog = null;
        if (incomingMeshDialog != null) {
            incomingMeshDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleOpenIntent(intent);
        renderNearHub();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is set before scheduling, because both schedulers return early when it is
        // false.
        appInForeground = true;
        scheduleFastPull();
        scheduleSlowSync();
        // Restarts the radios that onStop fully stopped, because nearRadarEnabled stays true
        // across a stop.
        if (nearRadarEnabled) {
            startNearScan();
        }
    }

    @Override
    public void onStop() {
        // Cleared first so the fast pull scheduled below uses the background delay.
        appInForeground = false;
        nearPollHandler.removeCallbacks(nearFastPull);
        nearPollHandler.removeCallbacks(nearSlowSync);
        // Radios are stopped completely, not just their discovery, while the radar flag is kept
        // for onStart.
        if (nearRadarEnabled) {
            if (nearMesh != null) {
                nearMesh.stopAll();
            }
            if (nearBle != null) {
                nearBle.stop();
            }
        }
        // During a call the fast pull keeps running in the background, so call state keeps
        // updating.
        if (callNeedsNetwork()) {
            scheduleFastPull();
        }
        super.onStop();
    }
}
