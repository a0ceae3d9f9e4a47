/*
 * Builds every screen of the near chat (hub, profile, conversation) into views owned by the host
 * activity, keeping which screen and conversation is shown, the composer, the voice recording and
 * the playback in static fields shared by every instance. render() is the entry point and picks
 * the screen: a pending profile id wins, then currentPeerId, else the hub. openConversation,
 * openProfile and stopPlayback change that state and then redraw through onRefresh or
 * showConversation. A conversation redraw is skipped while its composer is in use and
 * conversationState() still equals the value stored as shownState after the last full build. Voice
 * notes and attachments try the local mesh first, then a cloud upload when online, then BLE, and
 * finally hand the file to the cloud upload anyway.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.nordevex.baobab.NearRuntime;

import near.chat.NearMessenger;
import imaging.BitmapSizing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import app.nearby.NotificationHelper;

/**
 * Builds the hub, profile and conversation screens of the near chat.
 */
public final class ChatActivity {
    /**
     * Id of the conversation on screen. render() draws it when no profile is pending, and
     * showConversation or render may replace it with the id that the store resolves it to.
     */
    public static String currentPeerId;
    public static String currentPeerName;
    /**
     * When non-null, render() shows this profile instead of any conversation or the hub.
     * openConversation and showConversation clear it, and openProfile sets it while clearing
     * currentPeerId.
     */
    public static String pendingProfileId;
    /**
     * Uri of an attachment waiting to be sent. sendPendingAttachment reads it once and nulls it
     * before any other check, so each pick is tried at most once.
     */
    public static Uri pendingAttachmentUri;
    /**
     * Composer built by renderConversation. Together with composerConversationId, composerReplyId
     * and composerRecording it records what the composer was built for, and renderConversation
     * reuses the same view only while all of these still match.
     */
    public static LinearLayout composerView;
    public static String composerConversationId;
    public static EditText composerInput;
    public static String composerReplyId;
    /**
     * Set to force the next render past the unchanged-state shortcut and to ask renderConversation
     * to focus the composer input; renderConversation resets it once it has posted the focus
     * request.
     */
    public static boolean refocusComposer;
    /**
     * True only while showConversation or render is building views; both reset it in a finally
     * block, so an exception during a build cannot leave it set.
     */
    public static boolean rendering;
    /**
     * Message the user is replying to. It goes to cloud uploads as the reply target, is cleared
     * after a successful mesh or BLE send, and its id decides whether the composer can be reused.
     */
    public static NearMessage replyTo;
    /**
     * Conversation that searchQuery belongs to. When renderConversation draws a different
     * conversation, the query is emptied so a search never carries over.
     */
    public static String searchConversationId;
    /**
     * Non-null exactly while a voice note is recording. Its presence changes conversationState(),
     * the microphone chip label and whether the recording row is built.
     */
    public static MediaRecorder recorder;
    public static MediaPlayer player;
    public static String playingMessageId;
    /**
     * Recording state read and cleared by stopRecording. The file and peer fields are taken into
     * locals before being nulled, so the send that follows still has them.
     */
    public static File recordingFile;
    public static String recordingPeerId;
    public static String recordingPeerName;
    /**
     * Wall-clock start of the recording in milliseconds. It drives the timer text, and
     * stopRecording computes the elapsed time from it before resetting it to 0.
     */
    public static long recordingStartedAt;
    /**
     * Ticker and sampler are posted on recordingHandler; stopRecording removes both callbacks
     * before clearing them.
     */
    public static ChatRunnable recordingTicker;
    public static RecordingLevelSampler levelSampler;
    /**
     * Waveform and timer of the recording row. They are set only when renderConversation builds
     * that row and are nulled when the row is not built or the recording stops.
     */
    public static volatile WaveformView waveformView;
    public static TextView recordingTimerView;
    /**
     * Italic typing line of the conversation on screen. It is recreated by each renderConversation
     * and nulled by render() when the hub or a profile is drawn.
     */
    public static volatile TextView typingIndicatorView;
    public static Runnable pendingTask;
    public static final ChatCompanion companion = new ChatCompanion(null);
    /**
     * Presence per conversation id. An entry whose online flag is set makes the conversation
     * subtitle read "en ligne"; any other case shows "message privé".
     */
    public static Map presenceByPeer = Collections.emptyMap();
    public static List cachedGroups;
    /**
     * cachedGroups and groups both start as the same empty list. displayNameFor and
     * loadGroupMembers search groups for the id that follows the "group:" prefix.
     */
    public static List groups = ChatActivity.cachedGroups = Collections.emptyList();
    /**
     * Member id to display name, filled by loadGroupMembers from the own profile, message senders
     * and friends. senderName consults it before the friends list.
     */
    public static final LinkedHashMap memberNames = new LinkedHashMap<>();
    /**
     * Avatar URL per peer, keyed by the normalised id, or by the raw id when normalisation gives
     * null; avatarView uses the same key rule when reading it.
     */
    public static final LinkedHashMap avatarUrls = new LinkedHashMap<>();
    /**
     * Ids of image messages whose download has already been started. messageRow adds an id before
     * calling downloadMedia, so each image is requested at most once while the process lives.
     */
    public static final LinkedHashSet requestedImageDownloads = new LinkedHashSet<>();
    /**
     * Member ids with a profile lookup in flight. loadGroupMembers skips them, so repeated renders
     * of a group do not start duplicate fetches.
     */
    public static final LinkedHashSet pendingMemberLookups = new LinkedHashSet<>();
    /**
     * Collapsed day sections, each stored as the conversation id, a space and the yyyy-MM-dd day
     * key. Collapsing is ignored while a search query is active.
     */
    public static final LinkedHashSet collapsedDays = new LinkedHashSet<>();
    public static String searchQuery = "";
    /**
     * Main-looper handler that carries the recording ticker and level sampler.
     */
    public static final Handler recordingHandler = new Handler(Looper.getMainLooper());
    /**
     * Forty bar levels of the recording waveform. The static block and stopRecording reset every
     * entry to 0.08, and each new WaveformView copies them in.
     */
    public static final float[] waveformLevels;
    public static final LinkedHashMap stateMap;
    public static final Handler mainHandler;
    /**
     * Text of the call banner when no call phase supplies a title. A non-blank value alone is
     * enough to make renderConversation show the banner.
     */
    public static volatile String callStatusText;
    /**
     * Fixed-size lists built once with Arrays.asList: 32 strings for the emoji palette and 6 for
     * quick reactions.
     */
    public static final List emojiPalette;
    public static final List quickReactions;
    /**
     * Time of the last reconcilePeers call; render() calls it again only after more than 30000 ms
     * have passed.
     */
    public static long lastCleanupAt;
    /**
     * Last conversation that render() drew. A different id makes render() pass newlyOpened as
     * true, which triggers one server sync.
     */
    public static String lastRenderedConversationId;
    /**
     * conversationState() as it was at the end of the last full conversation build, compared by
     * showConversation and render to skip rebuilds.
     */
    public static int shownState;
    /**
     * Whether the current composer was built while a recording ran. Such a composer is never
     * reused, so its stop label and recording row disappear on the next build.
     */
    public static boolean composerRecording;
    public PeerActionTask pendingRequest;
    /**
     * Presence or typing poll scheduled by renderConversation. Only the most recent one is kept
     * here, and an older pending one is removed from the handler first.
     */
    public static TypingPollTask presenceCheck;
    /**
     * Time of the last sendTyping call that passed the group check, recorded even when no
     * transport sends anything.
     */
    public long lastTypingAt;
    public final AppCompatActivity activity;
    public final ScrollView hubScroll;
    public final LinearLayout hubContent;
    public final LinearLayout nearChatHost;
    /**
     * Local store for the profile, friends, messages and media directory; nearly every method
     * reads from it.
     */
    public final NearStore store;
    public final Function0 onPickAvatar;
    public final Function0 onPickGallery;
    public final Function0 onPickChatMedia;
    public final Function0 onRequestScanPermissions;
    public final Function1 onRequestRecordAudio;
    public final Function0 onStopScan;
    public final Function0 isScanning;
    public final Function0 peers;
    public final Function0 statusText;
    /**
     * Host callback that redraws the screen; openConversation and openProfile invoke it after
     * changing the static state.
     */
    public final Function0 onRefresh;
    public final int textColor;
    public final int mutedColor;
    public final int avatarColor;
    public final int accentColor;
    public final int hubBackgroundColor;
    public final int surfaceColor;
    public final int outlineColor;
    public final int chatBackgroundColor;
    public final int outgoingBubbleColor;
    /**
     * Screen density. Sizes are given in dp, multiplied by it and truncated to int, e.g. 12 dp at
     * density 2.75 gives 33 px.
     */
    public final float density;
    public static final LinkedHashSet acknowledgedIds = new LinkedHashSet<>();
    /**
     * Main-looper handler of this instance, used to schedule presenceCheck.
     */
    public final Handler handler;

    static {
        // Start every waveform bar at the 0.08 floor so an idle waveform still draws a low line
        // rather than nothing.
        float[] levels = new float[40];
        for (int i = 0; i < 40; i++) {
            levels[i] = 0.08F;
        }
        waveformLevels = levels;
        stateMap = new LinkedHashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        callStatusText = "";
        emojiPalette = Arrays.asList(new String[]{"\ud83d\ude00", "\ud83d\ude02", "\ud83e\udd79", "\ud83d\ude0d", "\ud83e\udd29",
                "\ud83d\ude0e", "\ud83e\udd17", "\ud83e\udd14", "\ud83d\ude05", "\ud83d\ude22", "\ud83d\ude2d",
                "\ud83d\ude21", "\ud83e\udd2f", "\ud83d\ude34", "\ud83e\udd1d", "\ud83d\udc4f", "\ud83d\ude4c",
                "\ud83d\udd25", "\u2728", "\ud83d\udcaf", "\u2764\ufe0f", "\ud83e\udde1", "\ud83d\udc9b",
                "\ud83d\udc9a", "\ud83d\udc99", "\ud83d\udc9c", "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\ude4f",
                "\ud83d\udcaa", "\ud83c\udf89", "\ud83c\udf33"});
        quickReactions = Arrays.asList(new String[]{"\u2764\ufe0f", "\ud83d\ude02", "\ud83d\udc4d", "\ud83d\udd25", "\ud83d\ude2e",
                "\ud83d\ude22"});
    }

    /**
     * Keeps the host views, the store and the host callbacks, and fixes the palette. Density is
     * read once here, so every later size uses the value from construction time.
     */
    public ChatActivity(AppCompatActivity activity, ScrollView hubScroll, LinearLayout hubContent, LinearLayout nearChatHost,
            NearStore store, Function0 onPickAvatar, Function0 onPickGallery, Function0 onPickChatMedia,
            Function0 onRequestScanPermissions, Function1 onRequestRecordAudio, Function0 onStopScan, Function0 isScanning,
            Function0 peers, Function0 statusText, Function0 onRefresh) {
        this.activity = activity;
        this.hubScroll = hubScroll;
        this.hubContent = hubContent;
        this.nearChatHost = nearChatHost;
        this.store = store;
        this.onPickAvatar = onPickAvatar;
        this.onPickGallery = onPickGallery;
        this.onPickChatMedia = onPickChatMedia;
        this.onRequestScanPermissions = onRequestScanPermissions;
        this.onRequestRecordAudio = onRequestRecordAudio;
        this.onStopScan = onStopScan;
        this.isScanning = isScanning;
        this.peers = peers;
        this.statusText = statusText;
        this.onRefresh = onRefresh;
        textColor = Color.parseColor("#EDE6D8");
        mutedColor = Color.parseColor("#B7AEA0");
        avatarColor = Color.parseColor("#1F4D38");
        accentColor = Color.parseColor("#E8A54B");
        hubBackgroundColor = Color.parseColor("#0B1410");
        surfaceColor = Color.parseColor("#122018");
        outlineColor = Color.parseColor("#243028");
        chatBackgroundColor = Color.parseColor("#0B1410");
        outgoingBubbleColor = Color.parseColor("#1F4D38");
        density = activity.getResources().getDisplayMetrics().density;
        handler = new Handler(Looper.getMainLooper());
    }

    /** Picks a stable colour for a name or id. */
    public static int colorForName(String name) {
        // Seven fixed colours. The name hash picks one, so the same id always gets the same colour
        // for both its initial badge and its sender label.
        int[] palette = new int[7];
        palette[0] = Color.parseColor("#C45C64");
        palette[1] = Color.parseColor("#C47A3A");
        palette[2] = Color.parseColor("#6B7FD7");
        palette[3] = Color.parseColor("#3D9B6A");
        palette[4] = Color.parseColor("#2A9D8F");
        palette[5] = Color.parseColor("#C45C9A");
        palette[6] = Color.parseColor("#3A8EC7");
        // The hash is h = h * 33 + char, wrapping in int arithmetic. For "ab": 0*33+97 = 97, then
        // 97*33+98 = 3299, and 3299 % 7 = 2 picks the third colour. An empty name hashes to 0 and
        // picks the first.
        int length = name.length();
        int hash = 0;
        for (int i = 0; i < length; i++) {
            hash = hash * 33 + name.charAt(i);
        }
        return palette[Math.abs(hash) % 7];
    }

    /**
     * Builds a selectable monospace text block on the outline colour; its corner radius reuses the
     * vertical padding in pixels.
     */
    public static final TextView createMonospaceView(ChatActivity chat, String text) {
        TextView view = new TextView(chat.activity);
        view.setText(text);
        view.setTextSize(12.0F);
        view.setTypeface(Typeface.MONOSPACE);
        view.setTextColor(chat.textColor);
        view.setTextIsSelectable(true);
        float scale = chat.density;
        int horizontalPadding = (int) (12 * scale);
        int verticalPadding = (int) (10 * scale);
        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(verticalPadding);
        drawable.setColor(chat.outlineColor);
        view.setBackground(drawable);
        return view;
    }

    /**
     * Group conversations take the cached group's name, then currentPeerName, then "Groupe". Other
     * conversations take the name of the friend whose userId equals the id exactly, then
     * currentPeerName, then "Ami".
     */
    public static final String displayNameFor(ChatActivity chat, String conversationId) {
        String name;
        if (conversationId.startsWith("group:")) {
            String groupId = removePrefix(conversationId, "group:");
            NearGroup group = null;
            for (Object o : groups) {
                if (Objects.equals(((NearGroup) o).id, groupId)) {
                    group = (NearGroup) o;
                    break;
                }
            }
            if (group != null) {
                name = group.name;
                if (name != null) {
                    return name;
                }
            }
            name = currentPeerName;
            if (name == null) {
                name = "Groupe";
            }
            return name;
        }
        NearFriend contact = null;
        // Friends are reloaded from the store on every call, so a renamed friend shows up without
        // refreshing a cache.
        for (Object o : chat.store.loadFriends()) {
            if (Objects.equals(((NearFriend) o).userId, conversationId)) {
                contact = (NearFriend) o;
                break;
            }
        }
        if (contact == null || (name = contact.displayName) == null) {
            name = currentPeerName;
            if (name == null) {
                name = "Ami";
            }
        }
        return name;
    }

    /** Reads the duration of a recorded audio file, in milliseconds. */
    public static Long audioDurationMs(String path) {
        Long duration = null;
        if (path != null && !isBlank(path) && new File(path).isFile()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String durationText = retriever.extractMetadata(9);
                if (durationText != null) {
                    duration = parseLongOrNull(durationText);
                }
            } catch (Exception e) {
                // unreadable media: no duration
            } finally {
                try {
                    retriever.release();
                } catch (Throwable e) {
                    // ignored
                }
            }
        }
        return duration;
    }

    /**
     * Formats yyyy-MM-dd in the default time zone with US digits. Because the parts are
     * zero-padded and ordered from year to day, sorting keys as strings also sorts them by date.
     */
    public static String dayKey(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }

    /**
     * Whole seconds become m:ss: 125400 ms gives 125 s and "2:05". Minutes are not capped, so
     * 3700000 ms gives "61:40", and negative input is clamped to "0:00".
     */
    public static String formatDuration(long durationMs) {
        int max = Math.max(0, (int) (durationMs / 1000L));
        return String.format(Locale.US, "%d:%02d", max / 60, max % 60);
    }

    /** Returns the stable peer id of a nearby peer, or null while it is still being exchanged. */
    public final String peerIdFor(NearPeer peer) {
        String key = peer.userId;
        NearStore nearStore = this.store;
        String peerId;
        if (key.startsWith("pending:") || key.startsWith("ble:")) {
            peerId = nearStore.resolveEndpoint(peer.endpointId);
            if (peerId == null) {
                peerId = nearStore.resolvePeerId(key);
            }
        } else {
            peerId = nearStore.resolvePeerId(key);
        }
        return peerId.startsWith("pending:") || peerId.startsWith("ble:") ? null : peerId;
    }

    /**
     * Outline-coloured button with 14 dp corners; the click runs action through KindClickListener.
     */
    public final Button secondaryButton(String label, Function0 action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextColor(textColor);
        GradientDrawable drawable = new GradientDrawable();
        float scale = this.density;
        drawable.setCornerRadius((int) (14 * scale));
        drawable.setColor(outlineColor);
        button.setBackground(drawable);
        int horizontalPadding = (int) (12 * scale);
        int verticalPadding = (int) (8 * scale);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        button.setOnClickListener(new KindClickListener(action, 6));
        return button;
    }

    /**
     * Name order: the message's own non-blank fromName; our profile name for outgoing messages;
     * for a known sender id, memberNames (non-blank), then a friend's name, else "Membre"; with no
     * sender id, "Membre" in groups, otherwise peerName unless it is blank.
     */
    public final String senderName(NearMessage message, String peerName) {
        String name = message.fromName;
        if (name != null && !isBlank(name)) {
            return name;
        }
        NearStore nearStore = this.store;
        if (message.outgoing) {
            return nearStore.loadProfile().displayName;
        }
        String senderId = message.fromId;
        if (senderId != null && !isBlank(senderId)) {
            String known = (String) memberNames.get(senderId);
            if (known != null) {
                if (isBlank(known)) {
                    known = null;
                }
                if (known != null) {
                    return known;
                }
            }
            NearFriend contact = null;
            for (Object o : nearStore.loadFriends()) {
                if (Objects.equals(((NearFriend) o).userId, senderId)) {
                    contact = (NearFriend) o;
                    break;
                }
            }
            if (contact != null) {
                String contactName = contact.displayName;
                if (contactName != null) {
                    return contactName;
                }
            }
            return "Membre";
        }
        String groupId = message.groupId;
        if ((groupId != null && !isBlank(groupId)) || message.peerId.startsWith("group:")) {
            return "Membre";
        }
        return isBlank(peerName) ? "Membre" : peerName;
    }

    /**
     * Empty full-width view of the given height in dp, used to space hub cards.
     */
    public final View spacer(int heightDp) {
        View view = new View(activity);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (heightDp * density)));
        return view;
    }

    /**
     * Chatting requires an avatar in our profile; without one, only a toast is shown and nothing
     * changes.
     */
    public final void openConversation(String peerId, String peerName, NearPeer peer) {
        NearStore nearStore = this.store;
        if (!nearStore.hasAvatar()) {
            toast("Ajoutez au moins une photo \u00e0 votre profil pour discuter");
            return;
        }
        // An unknown peer is stored as a friend first, with the nearby bio or an empty string, the
        // current time and the peer's endpoint, so later lookups by id find it.
        if (!nearStore.isFriend(peerId)) {
            String bio = peer != null ? peer.bio : null;
            String friendBio = bio == null ? "" : bio;
            String endpointId = peer != null ? peer.endpointId : null;
            long currentTimeMillis = System.currentTimeMillis();
            nearStore.upsertFriend(new NearFriend(peerId, peerName, null, friendBio, 0L, Long.valueOf(currentTimeMillis), endpointId, 20, null));
        }
        // Clearing the pending profile and setting the current peer makes the following onRefresh
        // draw this conversation.
        pendingProfileId = null;
        currentPeerId = peerId;
        currentPeerName = peerName;
        this.onRefresh.invoke();
    }

    /** Stops the voice recording and sends it over mesh, cloud or BLE. */
    public final void stopRecording() {
        // All recording statics are read into locals first and then cleared, so the redraw below
        // already sees no recorder and builds a plain composer, while the send still has the file
        // and peer.
        MediaRecorder recorder = ChatActivity.recorder;
        File recordingFile = ChatActivity.recordingFile;
        String peerId = ChatActivity.recordingPeerId;
        String peerName = ChatActivity.recordingPeerName;
        String titleName = peerName == null ? "Ami" : peerName;
        ChatRunnable ticker = ChatActivity.recordingTicker;
        if (ticker != null) {
            recordingHandler.removeCallbacks(ticker);
        }
        ChatActivity.recordingTicker = null;
        RecordingLevelSampler sampler = ChatActivity.levelSampler;
        if (sampler != null) {
            recordingHandler.removeCallbacks(sampler);
        }
        ChatActivity.levelSampler = null;
        waveformView = null;
        recordingTimerView = null;
        // Reset the shared levels so the next recording starts from a flat waveform.
        int length = waveformLevels.length;
        for (int i = 0; i < length; i++) {
            waveformLevels[i] = 0.08F;
        }
        ChatActivity.recorder = null;
        ChatActivity.recordingFile = null;
        ChatActivity.recordingPeerId = null;
        ChatActivity.recordingPeerName = null;
        if (peerId != null && !isBlank(peerId)) {
            // Redraw right away so the recording row disappears even before the send, which may
            // take long or fail.
            showConversation(peerId, titleName, false);
        }
        // Wall-clock length of the recording; it is replaced below by the duration read from the
        // file when that can be read.
        long elapsed = System.currentTimeMillis() - recordingStartedAt;
        recordingStartedAt = 0L;
        // Only a real recording with a file and a target peer is sent; otherwise the recorder, if
        // any, is just released at the end.
        if (recorder != null && recordingFile != null && peerId != null && !isBlank(peerId)) {
            try {
                // stop() can throw when almost nothing was captured; the file checks below then
                // decide whether anything is sent.
                recorder.stop();
            } catch (Exception e) {
                // stop() fails when nothing was recorded
            }
            try {
                recorder.release();
            } catch (Throwable e) {
                // ignored
            }
            // A note is kept only if the file holds at least 200 bytes and lasted at least 400 ms;
            // for example a 300 ms tap is deleted with a "too short" toast.
            if (recordingFile.isFile() && recordingFile.length() >= 200L && elapsed >= 400L) {
                // The note is moved into the media cache under its own name. copyFile refuses an
                // existing target, and on any failure the original path is sent instead.
                File file = new File(this.store.mediaCacheDir, recordingFile.getName());
                String absolutePath;
                try {
                    copyFile(recordingFile, file);
                    recordingFile.delete();
                    absolutePath = file.getAbsolutePath();
                } catch (Exception e) {
                    absolutePath = recordingFile.getAbsolutePath();
                }
                Long measured = audioDurationMs(absolutePath);
                if (measured != null) {
                    elapsed = measured;
                }
                // The caption carries the duration, e.g. "· 0:07"; messageRow later reads the
                // first m:ss from the caption as the button label.
                String caption = "\ud83c\udfa4 Vocal \u00b7 ".concat(formatDuration(elapsed));
                toast("Envoi du vocal \u00b7 " + formatDuration(elapsed) + "\u2026");
                NearRuntime runtime = activity instanceof NearRuntime ? (NearRuntime) activity : null;
                Mesh mesh = runtime != null ? runtime.nearMeshOrNull() : null;
                NearMessage sent;
                // First choice is the local mesh. A non-null message from sendFile counts as sent,
                // and the reply state is then cleared.
                if (mesh != null) {
                    File file1 = new File(absolutePath);
                    String name = new File(absolutePath).getName();
                    sent = mesh.sendFile(peerId, file1, "audio", "audio/mp4", name, caption);
                } else {
                    sent = null;
                }
                if (sent != null) {
                    replyTo = null;
                    toast("Vocal envoy\u00e9 en proximit\u00e9 \u00b7 ".concat(formatDuration(elapsed)));
                    showConversation(peerId, titleName, false);
                    return;
                }
                // When online, the note is uploaded and RunOnUiLambda receives the peer, title,
                // path, caption and duration for the result.
                if (NearMessenger.isOnline(activity)) {
                    String name = new File(absolutePath).getName();
                    NearMessenger.uploadFile(activity, this.store, peerId, absolutePath, "audio/mp4", name, "audio", caption,
                            replyTo, new RunOnUiLambda(this, peerId, titleName, absolutePath, caption, elapsed));
                    return;
                }
                // Offline with no mesh: BLE is tried next, with the same success handling as the
                // mesh.
                NearRuntime runtime1 = activity instanceof NearRuntime ? (NearRuntime) activity : null;
                Ble ble;
                NearMessage sentBle;
                if (runtime1 != null && (ble = runtime1.nearBleOrNull()) != null) {
                    File file1 = new File(absolutePath);
                    String name = new File(absolutePath).getName();
                    sentBle = ble.sendFile(peerId, file1, "audio", "audio/mp4", name, caption);
                } else {
                    sentBle = null;
                }
                if (sentBle != null) {
                    replyTo = null;
                    toast("Vocal BLE \u00b7 ".concat(formatDuration(elapsed)));
                    showConversation(peerId, titleName, false);
                    return;
                }
                // With no transport available, the file still goes to uploadFile with a
                // PhotoCardBuilder callback.
                String name = new File(absolutePath).getName();
                NearMessenger.uploadFile(activity, this.store, peerId, absolutePath, "audio/mp4", name, "audio", caption,
                        replyTo, new PhotoCardBuilder(this, peerId, titleName, 3));
                return;
            }
            // A recording that is too short is removed from disk and the conversation is redrawn.
            recordingFile.delete();
            toast("Vocal trop court \u2014 maintenez un peu plus longtemps");
            showConversation(peerId, titleName, false);
            return;
        }
        // Without a file or peer, the recorder is only released so the microphone is freed.
        if (recorder != null) {
            try {
                recorder.release();
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    /**
     * Stop and release are guarded separately, so a failing stop() still lets release() run.
     * Afterwards the current conversation, or peerId when none is current, is redrawn without the
     * playing state.
     */
    public final void stopPlayback(String peerId) {
        try {
            MediaPlayer current = ChatActivity.player;
            if (current != null) {
                current.stop();
            }
        } catch (Throwable e) {
            // ignored
        }
        try {
            MediaPlayer current = ChatActivity.player;
            if (current != null) {
                current.release();
            }
        } catch (Throwable e) {
            // ignored
        }
        ChatActivity.player = null;
        playingMessageId = null;
        String conversationId = currentPeerId != null ? currentPeerId : peerId;
        String name = currentPeerName;
        showConversation(conversationId, name == null ? "Ami" : name, false);
    }

    /**
     * Serif bold title with 4 dp vertical padding and slightly tightened letter spacing.
     */
    public final TextView makeTitle(String text, float size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTypeface(Typeface.SERIF, Typeface.BOLD);
        view.setTextColor(textColor);
        float dp4 = 4;
        float scale = this.density;
        view.setPadding(0, (int) (dp4 * scale), 0, (int) (dp4 * scale));
        view.setLetterSpacing(-0.02F);
        return view;
    }

    /**
     * Short toast on the host activity.
     */
    public final void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public final void showToast(String message) {
        toast(message);
    }

    /**
     * Round avatar clipped to an oval. A local photo is used if one exists, otherwise a URL load
     * or a profile fetch is started and the empty view is returned at once.
     */
    public final ImageView avatarView(int sizeDp, String peerId) {
        ImageView view = new ImageView(activity);
        float scale = this.density;
        int size = (int) (sizeDp * scale);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(avatarColor);
        view.setBackground(drawable);
        view.setClipToOutline(true);
        NearStore nearStore = this.store;
        // Image source order: the store's peer photo, then the avatarPath of the friend whose id
        // matches through sameIdentity.
        String path = nearStore.peerPhotoPath(peerId);
        Bitmap bitmap = null;
        if (path == null) {
            NearFriend contact = null;
            for (Object o : nearStore.loadFriends()) {
                if (NearStore.sameIdentity(((NearFriend) o).userId, peerId)) {
                    contact = (NearFriend) o;
                    break;
                }
            }
            path = contact != null ? contact.avatarPath : null;
        }
        if (path != null && new File(path).isFile()) {
            // The decode target is twice the view size, e.g. 36 dp at density 3 gives 216 px. The
            // first pass reads only the bounds so BitmapSizing can pick a sample size before the
            // real decode.
            int target = (int) (sizeDp * 2 * scale);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inSampleSize = BitmapSizing.sampleSize(options.outWidth, options.outHeight, target);
                bitmap = BitmapFactory.decodeFile(path, options1);
            }
            // When the bounds are unreadable the bitmap stays null and the view keeps its oval
            // background.
            view.setImageBitmap(bitmap);
            return view;
        }
        // Without a local file, a cached avatar URL starts an ImageLoadTask on a new thread;
        // otherwise the profile is fetched so an avatar can be found later.
        String normalized = ContactNormalizer.normalize(peerId);
        String key = normalized == null ? peerId : normalized;
        String url = (String) avatarUrls.get(key);
        if (url != null && !isBlank(url)) {
            startThread(new ImageLoadTask(url, this, sizeDp, view));
        } else {
            NearMessenger.fetchProfile(nearStore, peerId, new ProfileUpdateAction(this, peerId));
        }
        return view;
    }

    /**
     * Builds one message row: a horizontal line aligned to the end for outgoing messages, an
     * optional sender badge, and a bubble holding the forwarding note, reply quote, media, body,
     * reactions and a status line.
     */
    public final LinearLayout messageRow(NearMessage message, String peerName) {
        String groupId = message.groupId;
        // A message counts as a group message when it carries a non-blank groupId or its
        // conversation id starts with "group:".
        boolean inGroup = !((groupId == null || isBlank(groupId)) && !message.peerId.startsWith("group:"));
        AppCompatActivity context = activity;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        boolean outgoing = message.outgoing;
        layout.setGravity(outgoing ? Gravity.END : Gravity.START);
        float scale = this.density;
        int px8 = (int) (8 * scale);
        layout.setPadding(0, (int) (3 * scale), 0, px8);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String sender = senderName(message, peerName);
        String senderId = message.fromId;
        // Incoming group messages get a 28 dp round badge with the sender's first letter, coloured
        // from fromId, or from the name when there is no id, so it matches the name label.
        if (inGroup && !outgoing) {
            TextView view = new TextView(context);
            String initial = take(sender, 1).toUpperCase(Locale.getDefault());
            view.setText(initial);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(12.0F);
            view.setTextColor(Color.WHITE);
            view.setTypeface(null, Typeface.BOLD);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(colorForName(senderId == null ? sender : senderId));
            view.setBackground(drawable);
            int badgeSize = (int) (28 * scale);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(badgeSize, badgeSize);
            params.gravity = 80;
            params.setMarginEnd((int) (6 * scale));
            view.setLayoutParams(params);
            layout.addView(view);
        }
        LinearLayout layout1 = new LinearLayout(context);
        layout1.setOrientation(LinearLayout.VERTICAL);
        int px10 = (int) (10 * scale);
        int px6 = (int) (6 * scale);
        layout1.setPadding(px10, px6, px10, px6);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((int) (18 * scale));
        // Outgoing bubbles use the outgoing colour and incoming ones a fixed dark green, both with
        // 18 dp corners.
        drawable.setColor(outgoing ? this.outgoingBubbleColor : Color.parseColor("#1A2820"));
        layout1.setBackground(drawable);
        layout1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (inGroup && !outgoing) {
            TextView view = new TextView(context);
            view.setText(sender);
            view.setTextSize(12.0F);
            view.setTypeface(null, Typeface.BOLD);
            view.setTextColor(colorForName(senderId != null ? senderId : sender));
            layout1.addView(view);
        }
        // Forwarded messages show "Transféré" plus " · name" when the original author is known.
        if (message.forwarded) {
            TextView view = new TextView(context);
            String from = message.forwardedFromName;
            String suffix = from == null ? "" : " \u00b7 ".concat(from);
            view.setText("Transf\u00e9r\u00e9".concat(suffix));
            view.setTextSize(11.0F);
            view.setTypeface(null, Typeface.ITALIC);
            view.setTextColor(Color.parseColor("#667781"));
            layout1.addView(view);
        }
        // A non-blank quoted text is drawn as the reply author, or "Message", above the quoted
        // text on a translucent background.
        String replyText = message.replyToText;
        if (replyText != null && !isBlank(replyText)) {
            TextView view = new TextView(context);
            String replyAuthor = message.replyToName;
            view.setText((replyAuthor == null ? "Message" : replyAuthor) + "\n" + replyText);
            view.setTextSize(12.0F);
            view.setTextColor(this.accentColor);
            int px4 = (int) (4 * scale);
            view.setPadding(px8, px4, px8, px4);
            GradientDrawable drawable1 = new GradientDrawable();
            drawable1.setColor(Color.parseColor("#14000000"));
            drawable1.setCornerRadius(px6);
            view.setBackground(drawable1);
            layout1.addView(view);
        }
        String type = message.kind;
        NearStore nearStore = this.store;
        int bodyColor = textColor;
        String messageId = message.id;
        String mediaPath = message.mediaLocalPath;
        String body = message.text;
        // Media part by kind. Unknown kinds, including "text", add nothing here, and the body is
        // handled below.
        switch (type) {
            case "file": {
                Button button = new Button(context);
                String fileName = message.fileName;
                button.setText("\ud83d\udcc4 ".concat(fileName == null ? "Fichier" : fileName));
                button.setAllCaps(false);
                button.setOnClickListener(new AttachmentClickListener(0, message, this));
                layout1.addView(button);
                break;
            }
            // The label is the first m:ss in the text, e.g. a caption ending "0:07" gives "0:07".
            // Otherwise it comes from the file's duration, and "Vocal" is the last fallback.
            case "audio": {
                Pattern pattern = Pattern.compile("(\\d+:\\d{2})");
                Matcher matcher = pattern.matcher(body);
                String label = matcher.find(0) ? matcher.group(1) : null;
                if (label == null) {
                    Long duration = audioDurationMs(mediaPath);
                    if (duration != null) {
                        label = formatDuration(duration.longValue());
                    } else {
                        label = "Vocal";
                    }
                }
                Button button = new Button(context);
                // The button gets a stop prefix while this message is the one playing; the click
                // goes to AttachmentClickListener with kind 1.
                button.setText((Objects.equals(playingMessageId, messageId) ? "\u23f9 Arr\u00eater \u00b7 " : "\ud83c\udfa4 ").concat(label));
                button.setAllCaps(false);
                button.setOnClickListener(new AttachmentClickListener(1, message, this));
                layout1.addView(button);
                break;
            }
            case "image": {
                // A path that is not an existing file is treated as missing, which leaves a 220 dp
                // empty image and triggers a download.
                if (mediaPath == null || !new File(mediaPath).isFile()) {
                    mediaPath = null;
                }
                ImageView view = new ImageView(context);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (220 * scale)));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                if (mediaPath != null) {
                    // Images are decoded for a 720 dp target with the same bounds-first sampling
                    // as avatars; only a local file gets a click handler.
                    int targetSize = (int) (720 * scale);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mediaPath, options);
                    Bitmap bitmap1;
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        BitmapFactory.Options options1 = new BitmapFactory.Options();
                        options1.inSampleSize = BitmapSizing.sampleSize(options.outWidth, options.outHeight, targetSize);
                        bitmap1 = BitmapFactory.decodeFile(mediaPath, options1);
                    } else {
                        bitmap1 = null;
                    }
                    view.setImageBitmap(bitmap1);
                    view.setOnClickListener(new MediaPickClickListener(this, mediaPath, message, 0));
                }
                layout1.addView(view);
                // Each missing image is requested once per process: the id is added to
                // requestedImageDownloads before downloadMedia runs.
                if (mediaPath == null) {
                    Set set = requestedImageDownloads;
                    if (!set.contains(messageId)) {
                        set.add(messageId);
                        NearMessenger.downloadMedia(context, nearStore, message, new UiMessageLambda(0, message, this));
                    }
                }
                break;
            }
            case "video": {
                // Only a video whose file exists gets a play button; otherwise a plain label is
                // shown.
                if (mediaPath != null && new File(mediaPath).isFile()) {
                    Button button = new Button(context);
                    button.setText("\u25b6 Lire la vid\u00e9o");
                    button.setAllCaps(false);
                    button.setOnClickListener(new MediaPickClickListener(this, mediaPath, message, 1));
                    layout1.addView(button);
                    break;
                }
                TextView view = new TextView(context);
                view.setText("\ud83c\udfac Vid\u00e9o");
                view.setTextColor(bodyColor);
                layout1.addView(view);
                break;
            }
            default:
                break;
        }
        // The body is shown, selectable, for text messages and for media whose text is a real
        // caption. Media whose text is blank or starts with one of the four generated caption
        // prefixes shows no body.
        if (!Objects.equals(type, "text") && (isBlank(body) || body.startsWith("\ud83d\udcf7")
                || body.startsWith("\ud83c\udfac") || body.startsWith("\ud83c\udfa4")
                || body.startsWith("\ud83d\udcce"))) {
            if (Objects.equals(type, "text")) {
                TextView view = new TextView(context);
                view.setText(body);
                view.setTextColor(bodyColor);
                view.setTextSize(15.0F);
                layout1.addView(view);
            }
        } else {
            TextView view = new TextView(context);
            view.setText(body);
            view.setTextColor(bodyColor);
            view.setTextSize(15.0F);
            view.setTextIsSelectable(true);
            layout1.addView(view);
        }
        // Reactions are a JSON array of objects with an "emoji" field, counted per emoji in
        // first-seen order. For [{"emoji":"x"},{"emoji":"y"},{"emoji":"x"}] x counts 2 and y 1,
        // and the entries are joined with two spaces through StatelessCallback.reactionCount.
        String reactions = message.reactionsJson;
        String emptyArray = "[]";
        String reactionSummary;
        if (!isBlank(reactions) && !Objects.equals(reactions, "[]")) {
            try {
                JSONArray array = new JSONArray(reactions);
                LinkedHashMap map = new LinkedHashMap<>();
                int length = array.length();
                for (int i5 = 0; i5 < length; i5++) {
                    JSONObject object = array.optJSONObject(i5);
                    String emoji = object != null ? object.optString("emoji") : null;
                    if (emoji == null) {
                        emoji = "";
                    }
                    if (!isBlank(emoji)) {
                        Integer count = (Integer) map.get(emoji);
                        if (count == null) {
                            count = 0;
                        }
                        map.put(emoji, count.intValue() + 1);
                    }
                }
                reactionSummary = joinToString(map.entrySet(), "  ", StatelessCallback.reactionCount);
            } catch (Exception e1) {
                // Malformed reaction JSON hides the reaction pill instead of failing the row.
                reactionSummary = "";
            }
        } else {
            reactionSummary = "";
        }
        if (!isBlank(reactionSummary)) {
            TextView view = new TextView(context);
            view.setText(reactionSummary);
            view.setTextSize(13.0F);
            int px2 = (int) (2 * scale);
            view.setPadding(px6, px2, px6, px2);
            view.setTextColor(bodyColor);
            GradientDrawable drawable1 = new GradientDrawable();
            drawable1.setCornerRadius((int) (12 * scale));
            drawable1.setColor(Color.parseColor("#1A2820"));
            drawable1.setStroke((int) (1 * scale), Color.parseColor("#3A4A40"));
            view.setBackground(drawable1);
            layout1.addView(view);
        }
        // Local HH:mm of the creation time, in the device locale.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(message.createdAt));
        String readBy = message.readByJson;
        // A message counts as read when readByJson parses to a non-empty array; a blank value is
        // treated as "[]", and unparsable JSON counts as unread.
        String readByJson = !isBlank(readBy) ? readBy : emptyArray;
        boolean read;
        try {
            read = new JSONArray(readByJson).length() > 0;
        } catch (Throwable e1) {
            read = false;
        }
        boolean delivered = message.delivered;
        int statusColor;
        // Only outgoing read messages get the blue colour; every other case uses the same grey.
        if (outgoing && read) {
            statusColor = Color.parseColor("#53BDEB");
        } else if (outgoing && delivered) {
            statusColor = Color.parseColor("#667781");
        } else {
            statusColor = Color.parseColor("#667781");
        }
        boolean queued = message.pendingOnline;
        String transport = message.channel;
        String status;
        // Status order: read gives a double tick, delivered a single tick, queued an hourglass
        // with "file", undelivered over ble/near/mesh/radio "En transit", any other outgoing
        // message an ellipsis, and incoming messages nothing.
        if (outgoing && read) {
            status = "\u2713\u2713";
        } else if (outgoing && delivered) {
            status = "\u2713";
        } else if (outgoing && queued) {
            status = "\u23f3 file";
        } else {
            boolean inTransit = false;
            if (outgoing && !delivered) {
                Set set = new LinkedHashSet<>(Arrays.asList("ble", "near", "mesh", "radio"));
                String lower = transport.toLowerCase(Locale.getDefault());
                inTransit = set.contains(lower);
            }
            if (inTransit) {
                status = "En transit";
            } else if (outgoing && !Objects.equals(type, "text") && !delivered || outgoing) {
                status = "\u2026";
            } else {
                status = "";
            }
        }
        // Channel label: "ble" gives BLE, "mesh", "near" and "radio" give Near, and any other
        // channel gives Cloud.
        String transportKey = transport.toLowerCase(Locale.getDefault());
        String transportLabel;
        switch (transportKey) {
            case "ble":
                transportLabel = "BLE";
                break;
            case "mesh":
                transportLabel = "Near";
                break;
            case "near":
                transportLabel = "Near";
                break;
            case "radio":
                transportLabel = "Near";
                break;
            default:
                transportLabel = "Cloud";
                break;
        }
        // Queued messages add " · file" to the channel label; outgoing undelivered ones on a local
        // channel add " · mesh".
        if (queued) {
            transportLabel = transportLabel.concat(" \u00b7 file");
        } else if (outgoing && !delivered && !queued) {
            Set set = new LinkedHashSet<>(Arrays.asList("ble", "near", "mesh", "radio"));
            String lower = transport.toLowerCase(Locale.getDefault());
            if (set.contains(lower)) {
                transportLabel = transportLabel.concat(" \u00b7 mesh");
            }
        }
        TextView view = new TextView(context);
        // A blank status is dropped and the rest is joined with two spaces, e.g. an undelivered
        // mesh message at 14:05 reads "En transit  Near · mesh  14:05".
        String[] parts = {!isBlank(status) ? status : null, transportLabel, time};
        ArrayList list = new ArrayList<>();
        for (int i5 = 0; i5 < 3; i5++) {
            String part = parts[i5];
            if (part != null) {
                list.add(part);
            }
        }
        view.setText(TextUtils.join("  ", list));
        view.setTextSize(11.0F);
        // Bold status text marks outgoing messages that were read.
        view.setTypeface(view.getTypeface(), outgoing && read ? 1 : 0);
        view.setTextColor(statusColor);
        view.setGravity(Gravity.END);
        layout1.addView(view);
        // A long press on the bubble opens ItemLongClickListener for this message.
        layout1.setOnLongClickListener(new ItemLongClickListener(this, message, 0));
        layout.addView(layout1);
        return layout;
    }

    /**
     * Banner for the current call. An incoming internet call counts only if its peer is this
     * conversation, while an incoming mesh call is shown without any peer check.
     */
    public final LinearLayout callBanner(String peerId, String peerName) {
        boolean incomingInternet;
        if (NearCallManager.phase == CallPhase.INCOMING && NearCallManager.peerId != null) {
            String callPeer = NearCallManager.peerId;
            incomingInternet = NearStore.sameIdentity(callPeer, peerId);
        } else {
            incomingInternet = false;
        }
        boolean incomingMesh = NearCallController.callState == CallPhase.INCOMING;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        float dp12 = 12;
        float scale = this.density;
        int horizontalPadding = (int) (dp12 * scale);
        int verticalPadding = (int) (10 * scale);
        layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((int) (dp12 * this.density));
        drawable.setColor(Color.parseColor("#1A2414"));
        drawable.setStroke((int) (1 * this.density), this.accentColor);
        layout.setBackground(drawable);
        String title;
        // Title priority: incoming internet, internet call connected, internet call outgoing,
        // internet call active, incoming mesh, mesh outgoing, mesh active, and finally
        // callStatusText.
        if (incomingInternet) {
            title = "\ud83d\udcde Appel Internet \u00b7 " + peerName;
        } else {
            CallPhase state = NearCallManager.phase;
            CallPhase outgoing = CallPhase.OUTGOING;
            title = state == outgoing && NearCallManager.callActive ? "\ud83d\udcde En communication \u00b7 " + peerName
                    : NearCallManager.phase == outgoing ? "\ud83d\udcde Appel vers " + peerName + "\u2026"
                    : NearCallManager.phase == CallPhase.ACTIVE ? "\ud83d\udcde En communication \u00b7 " + peerName
                    : incomingMesh ? "\ud83d\udcde Appel mesh \u00b7 " + peerName
                    : NearCallController.callState == CallPhase.OUTGOING ? "\ud83d\udcde Appel mesh\u2026 " + peerName
                    : NearCallController.callState == CallPhase.ACTIVE ? "\ud83d\udcde En appel mesh \u00b7 " + peerName : callStatusText;
        }
        TextView view = makeInfoText(title);
        view.setTextColor(this.accentColor);
        view.setTypeface(null, Typeface.BOLD);
        layout.addView(view);
        // An incoming internet call gets answer and decline buttons of equal weight and returns
        // early, so no hang-up button is added as well.
        if (incomingInternet) {
            LinearLayout layout1 = new LinearLayout(activity);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            layout1.setPadding(0, (int) (8 * this.density), 0, 0);
            View view1 = primaryButton("D\u00e9crocher", new CallTask(this, peerId, peerName, 1));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            params.setMarginEnd((int) (6 * this.density));
            view1.setLayoutParams(params);
            layout1.addView(view1);
            View view2 = secondaryButton("Refuser", new MenuActionHandler(this, 2));
            view2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            layout1.addView(view2);
            layout.addView(layout1);
            return layout;
        }
        // An incoming mesh call gets its own answer and decline pair; otherwise a hang-up button
        // appears for an active or outgoing internet call, or failing that for an active or
        // outgoing mesh call.
        if (incomingMesh) {
            LinearLayout layout1 = new LinearLayout(activity);
            layout1.setOrientation(LinearLayout.HORIZONTAL);
            layout1.setPadding(0, (int) (8 * this.density), 0, 0);
            View view1 = primaryButton("D\u00e9crocher", new CallTask(this, peerId, peerName, 3));
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            params.setMarginEnd((int) (6 * this.density));
            view1.setLayoutParams(params);
            layout1.addView(view1);
            View view2 = secondaryButton("Refuser", new MenuActionHandler(this, 3));
            view2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            layout1.addView(view2);
            layout.addView(layout1);
        } else if (NearCallManager.phase != CallPhase.ACTIVE && NearCallManager.phase != CallPhase.OUTGOING) {
            if (NearCallController.callState == CallPhase.ACTIVE || NearCallController.callState == CallPhase.OUTGOING) {
                layout.addView(secondaryButton("Raccrocher", new MenuActionHandler(this, 1)));
            }
        } else {
            layout.addView(secondaryButton("Raccrocher", new MenuActionHandler(this, 0)));
        }
        return layout;
    }

    /**
     * Surface-coloured card with 20 dp corners and a 1 dp outline; builder fills it before it is
     * returned.
     */
    public final LinearLayout card(Function1 builder) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        float scale = this.density;
        int padding = (int) (16 * scale);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((int) (20 * scale));
        drawable.setColor(surfaceColor);
        drawable.setStroke((int) (1 * scale), outlineColor);
        layout.setBackground(drawable);
        layout.setElevation(scale * 1.5F);
        builder.invoke(layout);
        return layout;
    }

    /**
     * Compact pill button: minimum sizes are removed and the 999 dp radius rounds the ends fully
     * whatever the height.
     */
    public final Button chipButton(String label, Function0 action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setMinHeight(0);
        button.setTextSize(13.0F);
        float scale = this.density;
        int horizontalPadding = (int) (10 * scale);
        int verticalPadding = (int) (6 * scale);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        button.setTextColor(textColor);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((int) (999 * scale));
        drawable.setColor(outlineColor);
        button.setBackground(drawable);
        button.setOnClickListener(new KindClickListener(action, 5));
        return button;
    }

    /** Shows one of the three confirmation steps before muting a peer. */
    public final void confirmBlockStep(int step, String peerId, String peerName) {
        String title = "\u00c9tape " + step + " sur 3";
        String message = step != 1
                ? step != 2
                ? "Derni\u00e8re confirmation. Apr\u00e8s cette \u00e9tape, les messages de "
                + peerName + " n\u2019appara\u00eetront plus chez vous."
                : "Cette d\u00e9cision reste sur votre appareil. " + peerName
                + " n\u2019est pas pr\u00e9venu. Vous pourrez r\u00e9tablir la r\u00e9ception plus tard, en une seule action."
                : "Vous demandez \u00e0 ne plus recevoir les messages de " + peerName
                + ", y compris ceux diffus\u00e9s \u00e0 toutes les personnes en ligne.";
        String positive = step != 1 ? step != 2 ? "Confirmer \u2014 ne plus recevoir" : "J\u2019ai compris, continuer" : "Continuer";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("Annuler", null);
        builder.setPositiveButton(positive, new BlockUserListener(this, peerId, peerName, step));
        builder.show();
    }

    /** Copies the picked attachment and sends it over mesh, cloud or BLE. */
    public final void sendPendingAttachment() {
        // The pending uri is cleared before the peer check, so a pick made without an open
        // conversation is dropped.
        Uri uri = pendingAttachmentUri;
        if (uri == null) {
            return;
        }
        pendingAttachmentUri = null;
        String peerId = currentPeerId;
        if (peerId == null) {
            return;
        }
        Context context = activity;
        String type = context.getContentResolver().getType(uri);
        // Unknown types become application/octet-stream, and the kind is "image" or "video" from
        // the MIME prefix, else "file".
        String mime = type == null ? "application/octet-stream" : type;
        String lastPathSegment = uri.getLastPathSegment();
        // The visible name is the last path segment after its final slash, or "fichier" when the
        // uri has no path segment.
        String fileName = lastPathSegment != null ? substringAfterLast(lastPathSegment, '/') : "fichier";
        String kind;
        if (mime.startsWith("image/")) {
            kind = "image";
        } else if (mime.startsWith("video/")) {
            kind = "video";
        } else {
            kind = "file";
        }
        NearStore nearStore = this.store;
        // The cache copy uses a cleaned name: each run of characters other than word characters,
        // dots, hyphens and spaces becomes "_", capped at 80 chars, e.g. "photo (1).jpg" gives
        // "photo _1_.jpg", stored as "out-<millis>-photo _1_.jpg".
        Pattern pattern = Pattern.compile("[^\\w.\\- ]+");
        String safeName = pattern.matcher(fileName).replaceAll("_");
        String shortName = take(safeName, 80);
        String path = nearStore.copyUriToFile(uri, new File(nearStore.mediaCacheDir, "out-" + System.currentTimeMillis() + "-" + shortName));
        // A null path from copyUriToFile means the source could not be read; nothing is sent.
        if (path == null) {
            toast("Lecture fichier impossible");
        } else {
            toast("Envoi\u2026");
            boolean isNearRuntime = context instanceof NearRuntime;
            NearRuntime runtime = isNearRuntime ? (NearRuntime) context : null;
            Mesh mesh = runtime != null ? runtime.nearMeshOrNull() : null;
            // Transport order as for voice notes: mesh, then a cloud upload when online, then BLE,
            // then the upload anyway; the mesh and BLE successes clear the reply and redraw.
            if ((mesh != null ? mesh.sendFile(peerId, new File(path), kind, mime, fileName, null) : null) != null) {
                replyTo = null;
                toast("Envoy\u00e9 en proximit\u00e9");
                String name = currentPeerName;
                showConversation(peerId, name == null ? "Ami" : name, false);
            } else if (NearMessenger.isOnline(context)) {
                NearMessenger.uploadFile(activity, this.store, peerId, path, mime, fileName, kind, null, replyTo,
                        new AttachmentUploadCallback(this, peerId, path, kind, mime, fileName));
            } else {
                NearRuntime runtime1 = isNearRuntime ? (NearRuntime) context : null;
                Ble ble;
                NearMessage sent;
                if (runtime1 != null && (ble = runtime1.nearBleOrNull()) != null) {
                    File file = new File(path);
                    sent = ble.sendFile(peerId, file, kind, mime, fileName, null);
                } else {
                    sent = null;
                }
                if (sent != null) {
                    replyTo = null;
                    toast("Envoy\u00e9 en BLE");
                    String name = currentPeerName;
                    showConversation(peerId, name == null ? "Ami" : name, false);
                } else {
                    NearMessenger.uploadFile(activity, this.store, peerId, path, mime, fileName, kind, null, replyTo,
                            new IndexedAction(this, 5, peerId));
                }
            }
        }
    }

    /**
     * Turns a day key into a clickable header with an arrow, a label and the message count. The
     * label is "Aujourd'hui", "Hier", or a full French date with its first letter capitalised.
     */
    public final TextView dayHeader(String day, int count, boolean collapsed, ConversationToggle toggle) {
        String today = dayKey(System.currentTimeMillis());
        Calendar instance = Calendar.getInstance();
        instance.add(6, -1);
        String yesterday = dayKey(instance.getTimeInMillis());
        if (Objects.equals(day, today)) {
            day = "Aujourd\u2019hui";
        } else if (Objects.equals(day, yesterday)) {
            day = "Hier";
        } else {
            // Other keys are parsed back and formatted as weekday, day, month name and year; a key
            // that cannot be parsed is shown as it is.
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
                if (date != null) {
                    String formatted = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH).format(date);
                    if (formatted.length() > 0) {
                        char charAt = formatted.charAt(0);
                        String first;
                        if (Character.isLowerCase(charAt)) {
                            first = String.valueOf(charAt).toUpperCase(Locale.FRENCH);
                        } else {
                            first = String.valueOf(charAt);
                        }
                        formatted = first + formatted.substring(1);
                    }
                    day = formatted;
                }
            } catch (Throwable e) {
                // keep the raw day key
            }
        }
        // The arrow shape tells collapsed from expanded, and a click runs the toggle through
        // KindClickListener.
        String arrow = collapsed ? "\u25b8" : "\u25be";
        TextView view = new TextView(activity);
        view.setText(arrow + "  " + day + "  \u00b7  " + count);
        view.setTextSize(12.0F);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setTextColor(Color.parseColor("#54656F"));
        view.setGravity(Gravity.CENTER);
        float scale = this.density;
        int padding = (int) (10 * scale);
        view.setPadding(padding, padding, padding, padding);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((int) (14 * scale));
        drawable.setColor(Color.parseColor("#E8EDEF"));
        view.setBackground(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = 1;
        params.topMargin = padding;
        params.bottomMargin = (int) (8 * scale);
        view.setLayoutParams(params);
        view.setOnClickListener(new KindClickListener(toggle, 7));
        return view;
    }

    /** Sends a typing notification over mesh, BLE and the server. */
    public final void sendTyping(String peerId, boolean typing) {
        try {
            String localId = peerId;
            if (peerId.startsWith("group:")) {
                return;
            }
            lastTypingAt = System.currentTimeMillis();
            AppCompatActivity context = activity;
            NearRuntime runtime = context instanceof NearRuntime ? (NearRuntime) context : null;
            if (runtime != null) {
                Mesh mesh = runtime.nearMeshOrNull();
                if (mesh != null) {
                    String endpoint = mesh.endpointFor(peerId);
                    if (endpoint != null) {
                        JSONObject object = new JSONObject().put("t", "typing");
                        NearStore meshStore = mesh.store;
                        JSONObject object1 = object.put("from", meshStore.loadProfile().userId);
                        String remoteId = meshStore.resolvePeerId(peerId);
                        JSONObject object2 = object1.put("to", isBlank(remoteId) ? localId : remoteId).put("on", typing);
                        mesh.sendPayload(endpoint, object2);
                    }
                }
            }
            if (runtime != null) {
                Ble ble = runtime.nearBleOrNull();
                if (ble != null) {
                    String address = ble.addressFor(peerId);
                    if (address != null) {
                        JSONObject object = new JSONObject().put("t", "typing");
                        NearStore bleStore = ble.store;
                        JSONObject object1 = object.put("from", bleStore.loadProfile().userId);
                        String remoteId = bleStore.resolvePeerId(peerId);
                        String payload = object1.put("to", isBlank(remoteId) ? localId : remoteId).put("on", typing).toString();
                        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
                        ble.enqueueWrite(bytes, address);
                    }
                }
            }
            NearStore nearStore = this.store;
            // The server call needs a non-blank API URL, trimmed and stripped of trailing slashes,
            // and a peer id normalised, or else trimmed and lowercased; it runs on a new thread.
            String serverUrl = trim(nearStore.getNearApiUrl());
            String base = trimEnd(serverUrl, '/');
            String peer = ContactNormalizer.normalize(peerId);
            if (peer == null) {
                peer = trim(peerId).toLowerCase(Locale.ROOT);
            }
            if (base.length() != 0 && !isBlank(peer) && !peer.startsWith("group:")) {
                startThread(new TypingIndicatorTask(nearStore, peer, typing, base));
            }
        } catch (Throwable undeclared) {
            // Checked exceptions, such as those JSONObject.put declares, are rethrown unchanged
            // without being declared on this method.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Muted 13 sp helper text with small vertical padding.
     */
    public final TextView makeInfoText(String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(13.0F);
        view.setTextColor(mutedColor);
        float scale = this.density;
        view.setPadding(0, (int) (2 * scale), 0, (int) (6 * scale));
        return view;
    }

    /**
     * The file is shared through the app's FileProvider authority (package name plus
     * ".fileprovider") with a read grant; any failure, including no app to handle it, only shows a
     * toast.
     */
    public final void openFile(String path, String mimeType) {
        AppCompatActivity context = activity;
        try {
            File file = new File(path);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Throwable e) {
            toast("Impossible d\u2019ouvrir le fichier");
        }
    }

    /**
     * A peer whose id is still temporary cannot be opened yet; the user is asked to retry and no
     * state changes.
     */
    public final void openProfile(NearPeer peer) {
        String peerId = peerIdFor(peer);
        if (peerId == null) {
            toast("Profil en cours d\u2019\u00e9change\u2026 r\u00e9essayez dans 1\u20132 s");
            return;
        }
        NearStore nearStore = this.store;
        // Unknown peers are saved as friends with their nearby name, bio and endpoint before the
        // profile is shown.
        if (!nearStore.isFriend(peerId)) {
            String name = peer.displayName;
            String bio = peer.bio;
            String endpointId = peer.endpointId;
            long currentTimeMillis = System.currentTimeMillis();
            nearStore.upsertFriend(new NearFriend(peerId, name, null, bio, 0L, Long.valueOf(currentTimeMillis), endpointId, 20, null));
        }
        // Setting the pending profile and clearing the current peer makes render() draw the
        // profile screen.
        pendingProfileId = peerId;
        currentPeerId = null;
        this.onRefresh.invoke();
    }

    /**
     * Tapping the message that is playing stops it. Any other message first stops and releases the
     * current player, then prepares a new one synchronously and starts it.
     */
    public final void togglePlayback(String messageId, String path, String conversationId) {
        if (Objects.equals(playingMessageId, messageId)) {
            stopPlayback(conversationId);
            return;
        }
        try {
            MediaPlayer current = ChatActivity.player;
            if (current != null) {
                current.stop();
            }
        } catch (Throwable e) {
            // ignored
        }
        try {
            MediaPlayer current = ChatActivity.player;
            if (current != null) {
                current.release();
            }
        } catch (Throwable e) {
            // ignored
        }
        ChatActivity.player = null;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnCompletionListener(new ChatPlaybackCompletionListener(this, mediaPlayer, conversationId));
            mediaPlayer.setOnErrorListener(new VoiceNoteErrorListener(this, conversationId));
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The player and message id are stored only after start() succeeds, so the redraw
            // shows the stop label on the right message.
            ChatActivity.player = mediaPlayer;
            playingMessageId = messageId;
            String name = currentPeerName;
            showConversation(conversationId, name == null ? "Ami" : name, false);
        } catch (Exception e) {
            // On failure the toast shows the exception message, or "format" when there is none,
            // and the new player is released so no half-prepared player is kept.
            String message = e.getMessage();
            toast("Lecture impossible : ".concat(message == null ? "format" : message));
            mediaPlayer.release();
            playingMessageId = null;
            ChatActivity.player = null;
        }
    }

    /**
     * Accent-coloured pill with dark text for main actions; the click runs through
     * KindClickListener.
     */
    public final Button primaryButton(String label, Function0 action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setTextColor(Color.parseColor("#0B1410"));
        GradientDrawable drawable = new GradientDrawable();
        float scale = this.density;
        drawable.setCornerRadius((int) (999 * scale));
        drawable.setColor(this.accentColor);
        button.setBackground(drawable);
        int horizontalPadding = (int) (14 * scale);
        int verticalPadding = (int) (10 * scale);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        button.setOnClickListener(new KindClickListener(action, 4));
        return button;
    }

    /**
     * Header row: a back chip, a single-line title that takes the remaining width and ends in an
     * ellipsis, and a "Discuter" chip when requested.
     */
    public final LinearLayout header(String title, boolean withChatButton, MenuActionHandler back, Function0 action) {
        AppCompatActivity context = activity;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        float scale = this.density;
        int horizontalPadding = (int) (8 * scale);
        int verticalPadding = (int) (10 * scale);
        layout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius((int) (16 * scale));
        drawable.setColor(surfaceColor);
        layout.setBackground(drawable);
        layout.addView(chipButton("\u2190", back));
        TextView view = new TextView(context);
        view.setText(title);
        view.setTextSize(17.0F);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(textColor);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setSingleLine(true);
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        view.setPadding(verticalPadding, 0, (int) (6 * scale), 0);
        layout.addView(view);
        if (withChatButton) {
            layout.addView(chipButton("Discuter", action));
        }
        return layout;
    }

    /**
     * Same as showConversation; newlyOpened controls whether a server sync starts.
     */
    public final void openChat(String peerId, String peerName, boolean newlyOpened) {
        showConversation(peerId, peerName, newlyOpened);
    }

    public final void showConversation(String peerId, String peerName, boolean newlyOpened) {
        NearStore nearStore = this.store;
        // Skip re-rendering while the composer of this conversation is in use, unless what the
        // conversation shows changed (a message stored, a recording or playback started or ended)
        if (ChatCompanion.isViewActive() && !refocusComposer && shownState == conversationState()
                && (Objects.equals(composerConversationId, peerId) || Objects.equals(composerConversationId, currentPeerId))) {
            return;
        }
        rendering = true;
        try {
            // Showing a conversation always leaves profile mode and drops the old hub and chat
            // views before the new build.
            pendingProfileId = null;
            currentPeerId = peerId;
            currentPeerName = peerName;
            this.hubContent.removeAllViews();
            nearChatHost.removeAllViews();
            // The stored conversation id wins: resolveAgainstKnown first, then the normalised id,
            // then the id as given.
            String conversationId = nearStore.resolveAgainstKnown(peerId);
            if (conversationId == null) {
                conversationId = ContactNormalizer.normalize(peerId);
                if (conversationId == null) {
                    conversationId = peerId;
                }
            }
            // When the resolved id differs, mergeConversation is called with both ids and the
            // current peer points at the resolved one.
            if (!Objects.equals(conversationId, peerId)) {
                nearStore.mergeConversation(peerId, conversationId);
                currentPeerId = conversationId;
            }
            renderConversation(conversationId, peerName, newlyOpened);
        } finally {
            rendering = false;
        }
    }

    /** What a drawn conversation depends on besides its id: stored messages, recording, playback. */
    static int conversationState() {
        // Objects.hash combines the three values; a change in any of them usually changes the
        // hash, and an equal hash is taken to mean nothing changed.
        return Objects.hash(NearStore.messageWrites, recorder != null, playingMessageId);
    }

    /**
     * Entry point for the whole screen: a pending profile first, then the current conversation,
     * else the hub.
     */
    public final void render() {
        if (ChatCompanion.isViewActive() && !refocusComposer && shownState == conversationState()) {
            return;
        }
        rendering = true;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            // Peer reconciliation is throttled to once every 30 s however often render() runs.
            if (currentTimeMillis - lastCleanupAt > 30000L) {
                store.reconcilePeers();
                lastCleanupAt = currentTimeMillis;
            }
            // The hub is reset and shown by default; renderConversation hides it again when a
            // conversation is drawn.
            this.hubContent.removeAllViews();
            this.hubContent.setBackgroundColor(hubBackgroundColor);
            View content = this.hubContent;
            int padding = (int) (20 * density);
            content.setPadding(padding, padding, padding, padding);
            nearChatHost.removeAllViews();
            // No conversation is guaranteed on screen at this point, so the typing indicator
            // reference is dropped.
            typingIndicatorView = null;
            nearChatHost.setVisibility(View.GONE);
            hubScroll.setVisibility(View.VISIBLE);
            String profileId = pendingProfileId;
            if (profileId != null) {
                renderProfile(profileId);
                return;
            }
            String peerId = currentPeerId;
            if (peerId != null) {
                String conversationId = store.resolveAgainstKnown(peerId);
                if (conversationId == null) {
                    conversationId = ContactNormalizer.normalize(peerId);
                    if (conversationId == null) {
                        conversationId = peerId;
                    }
                }
                if (!Objects.equals(conversationId, peerId)) {
                    store.mergeConversation(peerId, conversationId);
                    currentPeerId = conversationId;
                }
                // newlyOpened is true only when the id differs from the last drawn one, so
                // repeated renders of the same conversation do not sync again.
                boolean newlyOpened = !Objects.equals(lastRenderedConversationId, conversationId);
                if (newlyOpened) {
                    lastRenderedConversationId = conversationId;
                }
                String name = currentPeerName;
                renderConversation(conversationId, name == null ? "Ami" : name, newlyOpened);
                return;
            }
            // Forgetting the last conversation makes the next opening of any conversation count as
            // new.
            lastRenderedConversationId = null;
            renderHub();
        } finally {
            rendering = false;
        }
    }

    /**
     * Draws the conversation screen: marks it read, then builds the header, call banner, typing
     * line, search bar, message list grouped by day and the composer, then sends read receipts and
     * records shownState.
     */
    public final void renderConversation(String conversationId, String peerName, boolean newlyOpened) {
        this.store.markConversationRead(conversationId);
        AppCompatActivity context = activity;
        // Both message notifications are cancelled, since the conversation is now being read.
        NotificationManagerCompat.from(context).cancel(NotificationHelper.ID_MESSAGE);
        NotificationManagerCompat.from(context).cancel(NotificationHelper.ID_SUMMARY);
        // A search belongs to one conversation; drawing another one empties the query.
        if (!Objects.equals(searchConversationId, conversationId)) {
            searchQuery = "";
            searchConversationId = conversationId;
        }
        hubScroll.setVisibility(View.GONE);
        this.nearChatHost.setVisibility(View.VISIBLE);
        this.nearChatHost.removeAllViews();
        this.nearChatHost.setBackgroundColor(chatBackgroundColor);
        // Group conversations resolve member names before rows are built, so senderName can find
        // them.
        if (conversationId.startsWith("group:")) {
            loadGroupMembers(conversationId);
        }
        ViewGroup host = this.nearChatHost;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        float dp8 = 8;
        float scale = this.density;
        int headerHorizontalPadding = (int) (dp8 * scale);
        float dp10 = 10;
        int headerVerticalPadding = (int) (scale * dp10);
        layout.setPadding(headerHorizontalPadding, headerVerticalPadding, headerHorizontalPadding, headerVerticalPadding);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(surfaceColor);
        drawable.setStroke((int) (1 * this.density), outlineColor);
        layout.setBackground(drawable);
        layout.setElevation(this.density * 2.0F);
        layout.addView(chipButton("\u2190", new MenuActionHandler(this, 5)));
        // One-to-one chats get a 36 dp avatar that opens the peer; groups have none.
        if (!conversationId.startsWith("group:")) {
            View view = avatarView(36, conversationId);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            ViewGroup.MarginLayoutParams params;
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                params = (LinearLayout.LayoutParams) layoutParams;
            } else {
                params = null;
            }
            if (params != null) {
                params.setMarginStart((int) (6 * this.density));
            }
            view.setOnClickListener(new PeerClickListener(0, this, conversationId));
            layout.addView(view);
        }
        String subtitle;
        if (conversationId.startsWith("group:")) {
            subtitle = "Groupe";
        } else {
            // The subtitle is "Groupe" for groups, "en ligne" in green when presence says online,
            // else "message privé".
            NearPresence presence = (NearPresence) presenceByPeer.get(conversationId);
            if (presence != null && presence.online) {
                subtitle = "en ligne";
            } else {
                subtitle = "message priv\u00e9";
            }
        }
        LinearLayout layout1 = new LinearLayout(activity);
        layout1.setOrientation(LinearLayout.VERTICAL);
        layout1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        float titleScale = this.density;
        float dp6 = 6;
        layout1.setPadding((int) (dp10 * titleScale), 0, (int) (titleScale * dp6), 0);
        layout1.setOnClickListener(new PeerClickListener(1, this, conversationId));
        TextView view = new TextView(activity);
        view.setText(peerName);
        view.setTextSize(17.0F);
        view.setTypeface(null, Typeface.BOLD);
        view.setTextColor(textColor);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setSingleLine(true);
        layout1.addView(view);
        TextView view1 = new TextView(activity);
        view1.setText(subtitle);
        view1.setTextSize(12.0F);
        view1.setTextColor(Objects.equals(subtitle, "en ligne") ? Color.parseColor("#6FBF8B") : mutedColor);
        view1.setMaxLines(1);
        layout1.addView(view1);
        layout.addView(layout1);
        if (!conversationId.startsWith("group:")) {
            NearRuntime runtime = activity instanceof NearRuntime ? (NearRuntime) activity : null;
            Mesh mesh = runtime != null ? runtime.nearMeshOrNull() : null;
            NearRuntime runtime1 = activity instanceof NearRuntime ? (NearRuntime) activity : null;
            Ble ble = runtime1 != null ? runtime1.nearBleOrNull() : null;
            // Near reachability means the peer has a mesh endpoint or a BLE address.
            boolean meshReachable = mesh != null && mesh.endpointFor(conversationId) != null;
            boolean nearReachable = meshReachable || (ble != null && ble.addressFor(conversationId) != null);
            Context ctx = activity;
            Object systemService = ctx.getSystemService("connectivity");
            ConnectivityManager manager;
            if (systemService instanceof ConnectivityManager) {
                manager = (ConnectivityManager) systemService;
            } else {
                manager = null;
            }
            Network activeNetwork;
            NetworkCapabilities networkCapabilities;
            boolean hasCapability;
            // Network capability is checked on the active network only; no manager, network or
            // capabilities counts as false.
            if (manager != null && (activeNetwork = manager.getActiveNetwork()) != null
                    && (networkCapabilities = manager.getNetworkCapabilities(activeNetwork)) != null) {
                hasCapability = networkCapabilities.hasCapability(12);
            } else {
                hasCapability = false;
            }
            boolean meshCallHere;
            if (NearCallController.remotePeerId != null) {
                String callPeer = NearCallController.remotePeerId;
                meshCallHere = NearStore.sameIdentity(callPeer, conversationId);
            } else {
                meshCallHere = false;
            }
            boolean internetCallHere;
            if (NearCallManager.peerId != null) {
                String callPeer = NearCallManager.peerId;
                internetCallHere = NearStore.sameIdentity(callPeer, conversationId);
            } else {
                internetCallHere = false;
            }
            // Call chip order: end or cancel a call already with this peer (internet first, then
            // mesh). Otherwise, only when both call paths are idle, a near call if reachable, an
            // internet call if the network has the capability, else MenuActionHandler 4. A call
            // with someone else leaves no call chip.
            if (NearCallManager.phase == CallPhase.ACTIVE && internetCallHere) {
                layout.addView(chipButton("\u2702", StatelessAction.endInternetCall));
            } else if (NearCallManager.phase == CallPhase.OUTGOING && internetCallHere) {
                layout.addView(chipButton("Annuler", StatelessAction.cancelInternetCall));
            } else if (NearCallController.callState == CallPhase.ACTIVE && meshCallHere) {
                layout.addView(chipButton("\u2702", StatelessAction.endMeshCall));
            } else if (NearCallController.callState == CallPhase.OUTGOING && meshCallHere) {
                layout.addView(chipButton("Annuler", StatelessAction.endMeshCall));
            } else {
                CallPhase meshState = NearCallController.callState;
                CallPhase idle = CallPhase.IDLE;
                if (meshState == idle && NearCallManager.phase == CallPhase.IDLE && nearReachable) {
                    layout.addView(chipButton("\ud83d\udcde", new CallTask(this, conversationId, peerName, 6)));
                } else if (NearCallController.callState == idle && NearCallManager.phase == CallPhase.IDLE && hasCapability) {
                    layout.addView(chipButton("\ud83d\udcde", new CallTask(this, conversationId, peerName, 8)));
                } else if (NearCallController.callState == idle && NearCallManager.phase == CallPhase.IDLE) {
                    layout.addView(chipButton("\ud83d\udcde", new MenuActionHandler(this, 4)));
                }
            }
        }
        // The overflow chip is always added, for groups too.
        layout.addView(chipButton("\u00b7\u00b7\u00b7", new CallTask(this, conversationId, peerName, 4)));
        host.addView(layout);
        // The banner shows for any incoming mesh call, for an incoming, outgoing or active
        // internet call, or while callStatusText is non-blank.
        if (NearCallController.callState != CallPhase.INCOMING) {
            if (NearCallManager.phase == CallPhase.INCOMING || NearCallManager.phase == CallPhase.OUTGOING
                    || NearCallManager.phase == CallPhase.ACTIVE || !isBlank(callStatusText)) {
                this.nearChatHost.addView(callBanner(conversationId, peerName));
            }
        } else {
            this.nearChatHost.addView(callBanner(conversationId, peerName));
        }
        // Hidden until something makes it visible; it is published in typingIndicatorView so it
        // can be updated in place.
        TextView typingView = new TextView(activity);
        typingView.setTextSize(13.0F);
        typingView.setTextColor(Color.parseColor("#667781"));
        float typingScale = this.density;
        int typingPadding = (int) (14 * typingScale);
        typingView.setPadding(typingPadding, (int) (2 * typingScale), typingPadding, (int) (typingScale * dp6));
        typingView.setVisibility(View.GONE);
        typingView.setTypeface(typingView.getTypeface(), Typeface.ITALIC);
        typingIndicatorView = typingView;
        this.nearChatHost.addView(typingView);
        ChatCompanion.refreshTypingIndicator(this.store, conversationId);
        // Any earlier presence check is cancelled, and an older loop stops by itself once it is
        // no longer presenceCheck. A new one is scheduled 1.2 s later, for one-to-one chats only.
        TypingPollTask pendingCheck = presenceCheck;
        Handler handler = this.handler;
        if (pendingCheck != null) {
            handler.removeCallbacks(pendingCheck);
        }
        // Groups get no poll at all, matching sendTyping, which skips groups.
        if (!conversationId.startsWith("group:")) {
            handler.postDelayed(presenceCheck = new TypingPollTask(this, conversationId, 4), 1200L);
        }
        LinearLayout layout2 = new LinearLayout(activity);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_VERTICAL);
        float searchScale = this.density;
        int searchPadding = (int) (dp10 * searchScale);
        float dp4 = 4;
        layout2.setPadding(searchPadding, (int) (dp4 * searchScale), searchPadding, (int) (searchScale * dp6));
        layout2.setBackgroundColor(surfaceColor);
        EditText text = new EditText(activity);
        text.setHint("Rechercher dans la conversation\u2026");
        // The search field keeps the query across rebuilds, with the cursor at the end.
        text.setText(searchQuery);
        text.setSelection(searchQuery.length());
        text.setSingleLine();
        text.setTextSize(14.0F);
        text.setTextColor(textColor);
        text.setHintTextColor(mutedColor);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        text.addTextChangedListener(new SearchTextWatcher(this, conversationId, peerName));
        layout2.addView(text);
        // A clear button appears only while there is a query; ChatClearClickListener with kind 0
        // handles it.
        if (!isBlank(searchQuery)) {
            Button button = new Button(activity);
            button.setText("\u00d7");
            button.setAllCaps(false);
            button.setOnClickListener(new ChatClearClickListener(this, conversationId, peerName, 0));
            layout2.addView(button);
        }
        this.nearChatHost.addView(layout2);
        // With an active query a TargetRunnable is posted on the field, so it runs after the field
        // is attached.
        if (!isBlank(searchQuery)) {
            text.post(new TargetRunnable(9, text));
        }
        LinearLayout layout3 = new LinearLayout(activity);
        layout3.setOrientation(LinearLayout.VERTICAL);
        float dp12 = 12;
        float listScale = this.density;
        int listHorizontalPadding = (int) (dp12 * listScale);
        int listVerticalPadding = (int) (listScale * dp8);
        layout3.setPadding(listHorizontalPadding, listVerticalPadding, listHorizontalPadding, listVerticalPadding);
        layout3.setBackgroundColor(chatBackgroundColor);
        Iterable iterable = this.store.conversationMessages(conversationId);
        ArrayList list = new ArrayList<>();
        for (Object o : iterable) {
            NearMessage message = (NearMessage) o;
            // Call messages are dropped here, so they are neither shown nor counted for read
            // receipts.
            if (!NearCallManager.isCallMessage(message.text)) {
                list.add(o);
            }
        }
        // Matching is case-insensitive on the trimmed query; the "no results" text shows the raw
        // query.
        String query = trim(searchQuery).toLowerCase(Locale.getDefault());
        ArrayList list1;
        if (query.length() == 0) {
            list1 = list;
        } else {
            list1 = new ArrayList<>();
            // A message matches when its text, file name or sender name contains the query,
            // checked in that order.
            for (Object o : list) {
                NearMessage message = (NearMessage) o;
                String body = message.text.toLowerCase(Locale.getDefault());
                boolean matches;
                if (!body.contains(query)) {
                    String fileName = message.fileName;
                    boolean fileMatches = fileName != null && fileName.toLowerCase(Locale.getDefault()).contains(query);
                    if (!fileMatches) {
                        String senderName = message.fromName;
                        matches = senderName != null && senderName.toLowerCase(Locale.getDefault()).contains(query);
                    } else {
                        matches = true;
                    }
                } else {
                    matches = true;
                }
                if (matches) {
                    list1.add(o);
                }
            }
        }
        // With no rows, the text tells an empty conversation apart from a search without results.
        if (list1.isEmpty()) {
            layout3.addView(makeInfoText(list.isEmpty()
                    ? "Aucun message \u2014 texte, photo ou vocal. Proximit\u00e9 d\u2019abord, sinon file Internet."
                    : "Aucun r\u00e9sultat pour \u00ab " + searchQuery + " \u00bb"));
        } else {
            // Messages are bucketed by day key, keeping the store's order within a day.
            LinkedHashMap map = new LinkedHashMap<>();
            for (Object o : list1) {
                String day = dayKey(((NearMessage) o).createdAt);
                Object bucket = map.get(day);
                if (bucket == null) {
                    bucket = new ArrayList<>();
                    map.put(day, bucket);
                }
                ((List) bucket).add(o);
            }
            Collection collection = map.keySet();
            List days;
            // Days are sorted as strings, which for yyyy-MM-dd keys is chronological, so the
            // oldest day comes first.
            if (collection.size() <= 1) {
                days = new ArrayList<>(collection);
            } else {
                Comparable[] comparables = (Comparable[]) collection.toArray(new Comparable[0]);
                if (comparables.length > 1) {
                    Arrays.sort(comparables);
                }
                days = Arrays.asList(comparables);
            }
            for (Object key : days) {
                String day = (String) key;
                List dayMessages = (List) map.get(day);
                if (dayMessages == null) {
                    dayMessages = Collections.emptyList();
                }
                // A collapsed day shows only its header; during a search every day is expanded.
                boolean collapsed = collapsedDays.contains(conversationId + " " + day) && query.length() == 0;
                layout3.addView(dayHeader(day, dayMessages.size(), collapsed, new ConversationToggle(4, this, peerName, day, conversationId)));
                if (!collapsed) {
                    for (Object message : dayMessages) {
                        layout3.addView(messageRow((NearMessage) message, peerName));
                    }
                }
            }
        }
        // The message list takes weight 1, filling the space between the top bars and the
        // composer.
        ScrollView view3 = new ScrollView(activity);
        view3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        view3.setFillViewport(true);
        view3.setBackgroundColor(chatBackgroundColor);
        view3.addView(layout3);
        this.nearChatHost.addView(view3);
        NearMessage reply = replyTo;
        String replyId = reply != null ? reply.id : null;
        View scrollTarget;
        // The existing composer is kept only while it still belongs to this conversation, shows
        // the same reply target and no recording is running or ran when it was built (its "■" and
        // recording row must go). In that case the same view is moved
        // into the new host, so its text, cursor and keyboard connection survive the rebuild. If
        // any of these differ, a new composer has to be built, because the reply bar and recording
        // row are only created during the build.
        if (composerView != null && Objects.equals(composerConversationId, conversationId)
                && Objects.equals(composerReplyId, replyId) && recorder == null && !composerRecording) {
            // The composer is detached from its old parent first, since a view can have only one
            // parent at a time.
            View composer = composerView;
            ViewParent parent = composer != null ? composer.getParent() : null;
            ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (group != null) {
                group.removeView(composerView);
            }
            this.nearChatHost.addView(composerView);
            if (refocusComposer) {
                refocusComposer = false;
                View input = composerInput;
                if (input != null) {
                    // Focus is requested through a posted ChatRunnable, after the view is attached
                    // again.
                    input.post(new ChatRunnable(this, 0));
                }
            }
            scrollTarget = view3;
        } else {
            // A draft and focus carry over only from the old input of the same conversation;
            // another conversation starts empty and unfocused.
            String draft;
            if (Objects.equals(composerConversationId, conversationId)) {
                EditText previous = composerInput;
                Editable editable;
                if (previous != null && (editable = previous.getText()) != null) {
                    draft = editable.toString();
                } else {
                    draft = null;
                }
                if (draft == null) {
                    draft = "";
                }
            } else {
                draft = "";
            }
            boolean hadFocus;
            if (Objects.equals(composerConversationId, conversationId)) {
                View previous = composerInput;
                hadFocus = previous != null && previous.isFocused();
            } else {
                hadFocus = false;
            }
            LinearLayout layout4 = new LinearLayout(activity);
            layout4.setOrientation(LinearLayout.VERTICAL);
            layout4.setBackgroundColor(surfaceColor);
            layout4.setElevation(this.density * 10.0F);
            NearMessage replyMessage = replyTo;
            // A reply bar shows the author, or "Message", and up to 80 chars of the quoted text,
            // with a button to drop the reply.
            if (replyMessage != null) {
                LinearLayout replyBar = new LinearLayout(activity);
                replyBar.setOrientation(LinearLayout.HORIZONTAL);
                replyBar.setGravity(Gravity.CENTER_VERTICAL);
                float replyScale = this.density;
                replyBar.setPadding((int) (dp10 * replyScale), (int) (dp8 * replyScale), (int) (dp6 * replyScale), (int) (replyScale * dp8));
                replyBar.setBackgroundColor(Color.parseColor("#1A2820"));
                TextView replyView = new TextView(activity);
                String replyAuthor = replyMessage.fromName;
                replyView.setText("\u21a9 " + (replyAuthor == null ? "Message" : replyAuthor) + "\n" + take(replyMessage.text, 80));
                replyView.setTextColor(this.accentColor);
                replyView.setTextSize(12.0F);
                replyView.setMaxLines(2);
                replyView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                replyBar.addView(replyView);
                Button button = new Button(activity);
                button.setText("\u00d7");
                button.setAllCaps(false);
                button.setOnClickListener(new ChatClearClickListener(this, conversationId, peerName, 1));
                replyBar.addView(button);
                layout4.addView(replyBar);
            }
            scrollTarget = view3;
            LinearLayout layout5 = new LinearLayout(activity);
            layout5.setOrientation(LinearLayout.HORIZONTAL);
            layout5.setGravity(Gravity.CENTER_VERTICAL);
            float composerScale = this.density;
            layout5.setPadding((int) (dp6 * composerScale), (int) (dp10 * composerScale), (int) (dp6 * composerScale), (int) (composerScale * dp12));
            layout5.setBackgroundColor(surfaceColor);
            layout5.setElevation(this.density * 10.0F);
            EditText input = new EditText(activity);
            input.setOnFocusChangeListener(new ComposerFocusListener(0, this));
            input.setHint("Message");
            input.setTextColor(textColor);
            input.setHintTextColor(mutedColor);
            GradientDrawable drawable1 = new GradientDrawable();
            drawable1.setCornerRadius((int) (22 * this.density));
            drawable1.setColor(Color.parseColor("#1A2820"));
            input.setBackground(drawable1);
            input.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            input.setMaxLines(4);
            input.setMinHeight((int) (48 * this.density));
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // TypingTextWatcher on the input is where typing notices for this conversation start.
            input.addTextChangedListener(new TypingTextWatcher(this, conversationId));
            layout5.addView(chipButton("+", new MenuActionHandler(this, 6)));
            // The microphone chip has a different label while recording; both states go to
            // CallTask with kind 9.
            layout5.addView(chipButton(recorder != null ? "\u25a0" : "\ud83c\udfa4", new CallTask(this, conversationId, peerName, 9)));
            layout5.addView(chipButton("\u263a", new EmojiPanelAction(this, input, 0)));
            layout5.addView(input);
            Button button = new Button(activity);
            button.setText("Envoyer");
            button.setAllCaps(false);
            button.setTextColor(Color.parseColor("#0B1410"));
            GradientDrawable drawable2 = new GradientDrawable();
            drawable2.setCornerRadius((int) (999 * this.density));
            drawable2.setColor(this.accentColor);
            button.setBackground(drawable2);
            // SendMessageClickListener reads the input and sends to this conversation under this
            // title.
            button.setOnClickListener(new SendMessageClickListener(input, this, conversationId, peerName));
            layout5.addView(button);
            layout4.addView(layout5);
            // While recording, a row with a 40 dp waveform, starting from the shared levels, and a
            // red timer counted from recordingStartedAt is built, and both views are published for
            // live updates.
            if (recorder != null) {
                LinearLayout layout6 = new LinearLayout(activity);
                layout6.setOrientation(LinearLayout.HORIZONTAL);
                layout6.setGravity(Gravity.CENTER_VERTICAL);
                float recordingScale = this.density;
                layout6.setPadding((int) (dp12 * recordingScale), (int) (dp4 * recordingScale), (int) (dp12 * recordingScale), (int) (recordingScale * dp8));
                layout6.setBackgroundColor(surfaceColor);
                WaveformView waveform = new WaveformView(activity);
                waveform.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (40 * this.density), 1.0F));
                waveformView = waveform;
                float[] levels = waveform.levels;
                System.arraycopy(waveformLevels, 0, levels, 0, Math.min(levels.length, waveformLevels.length));
                waveform.invalidate();
                TextView timerView = new TextView(activity);
                timerView.setText(formatDuration(System.currentTimeMillis() - recordingStartedAt));
                timerView.setTextColor(Color.parseColor("#C62828"));
                timerView.setTextSize(13.0F);
                timerView.setTypeface(Typeface.MONOSPACE);
                timerView.setPadding((int) (dp8 * this.density), 0, 0, 0);
                recordingTimerView = timerView;
                layout6.addView(waveform);
                layout6.addView(timerView);
                layout4.addView(layout6);
            } else {
                waveformView = null;
                recordingTimerView = null;
            }
            if (draft.length() > 0) {
                input.setText(draft);
                input.setSelection(draft.length());
            }
            // These fields record what the composer was built for; the next build compares them to
            // decide on reuse.
            composerView = layout4;
            composerConversationId = conversationId;
            composerInput = input;
            composerReplyId = replyId;
            composerRecording = recorder != null;
            this.nearChatHost.addView(layout4);
            // The keyboard focus lost with the old input is restored on the new one after layout,
            // as is an explicit refocus request.
            if (hadFocus || refocusComposer) {
                refocusComposer = false;
                input.post(new PairRunnable(input, 21, this));
            }
        }
        // scrollTarget is the message list in both branches; its TargetRunnable is posted so it
        // runs once the views are laid out.
        scrollTarget.post(new TargetRunnable(10, scrollTarget));
        ArrayList incoming = new ArrayList<>();
        for (Object o : list) {
            if (!((NearMessage) o).outgoing) {
                incoming.add(o);
            }
        }
        ArrayList incomingIds = new ArrayList<>(incoming.size());
        for (Object o : incoming) {
            incomingIds.add(((NearMessage) o).id);
        }
        // Only incoming ids not yet in acknowledgedIds are collected, and they are added to it
        // before sending.
        ArrayList unacknowledged = new ArrayList<>();
        for (Object o : incomingIds) {
            String id = (String) o;
            if (!this.acknowledgedIds.contains(id)) {
                unacknowledged.add(o);
            }
        }
        // Read receipts go out once per incoming message id while the app runs, because
        // acknowledgedIds is static. They are sent to the server and, when BLE
        // is up, over BLE.
        if (!unacknowledged.isEmpty()) {
            this.acknowledgedIds.addAll(unacknowledged);
            NearMessenger.sendReadReceipts(this.store, unacknowledged);
            NearRuntime runtime = null;
            AppCompatActivity ownerActivity = activity;
            if (ownerActivity instanceof NearRuntime) {
                runtime = (NearRuntime) ownerActivity;
            }
            if (runtime != null) {
                Ble ble = runtime.nearBleOrNull();
                if (ble != null) {
                    ble.sendReadReceipts(conversationId, unacknowledged);
                }
            }
        }
        // Recording the state here lets the next showConversation or render skip a rebuild until a
        // message, the recording or playback changes.
        shownState = conversationState();
        // newlyOpened is true only when the shown conversation changed, so a server sync runs on entry and
        // not on every rebuild.
        if (newlyOpened) {
            NearMessenger.syncMessages(activity, this.store, false, new PhotoCardBuilder(this, conversationId, peerName, 0));
        }
    }

    /**
     * Draws the hub into hubContent: a title banner, a version line, then six cards built by
     * MainScreenAction and IndexedAction. Presence, contacts and groups are requested at the same
     * time.
     */
    public final void renderHub() {
        Context context = activity;
        NearStore nearStore = this.store;
        NearProfile profile = nearStore.loadProfile();
        String version;
        // The version line falls back to "?" when the package info cannot be read.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable e1) {
            version = "?";
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        float scale = this.density;
        int padding = (int) (18 * scale);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor("#122018"), Color.parseColor("#0B1410")});
        drawable.setCornerRadius((int) (22 * scale));
        drawable.setStroke((int) (1 * scale), Color.parseColor("#46E8A54B"));
        layout.setBackground(drawable);
        TextView view = new TextView(context);
        view.setText("Baobab Near");
        view.setTextSize(28.0F);
        view.setTypeface(Typeface.SERIF, Typeface.BOLD);
        view.setTextColor(Color.parseColor("#EDE6D8"));
        view.setLetterSpacing(-0.03F);
        layout.addView(view);
        TextView view1 = new TextView(context);
        view1.setText("\u00c0 port\u00e9e de signal");
        view1.setTextSize(16.0F);
        view1.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        int accent = this.accentColor;
        view1.setTextColor(accent);
        view1.setPadding(0, (int) (4 * scale), 0, 0);
        layout.addView(view1);
        TextView view2 = new TextView(context);
        view2.setText("Radar cloud, messages chiffr\u00e9s, appels. Touchez une photo pour ouvrir le profil.");
        view2.setTextSize(14.0F);
        view2.setTextColor(Color.parseColor("#B7AEA0"));
        view2.setPadding(0, (int) (6 * scale), 0, 0);
        layout.addView(view2);
        TextView view3 = new TextView(context);
        view3.setText("Photo obligatoire \u00b7 messages priv\u00e9s chiffr\u00e9s");
        view3.setTextSize(12.0F);
        view3.setTextColor(accent);
        view3.setPadding(0, (int) (10 * scale), 0, 0);
        layout.addView(view3);
        ViewGroup content = this.hubContent;
        content.addView(layout);
        content.addView(makeInfoText("Baobab " + version + " \u00b7 Radar cloud + Nearby + BLE"));
        content.addView(spacer(10));
        // Our presence is published on each hub draw.
        NearMessenger.publishPresence(nearStore);
        ArrayList contacts = nearStore.loadFriends();
        ArrayList contactIds = new ArrayList<>(contacts.size());
        for (Object o : contacts) {
            contactIds.add(((NearFriend) o).userId);
        }
        StatelessCallback emptyPresence = StatelessCallback.presenceReceiver;
        // Contact presence is fetched on a new thread only with a server URL and at least one
        // friend; otherwise the presence receiver is called at once with an empty map.
        String serverUrl = trimEnd(trim(nearStore.getNearApiUrl()), '/');
        if (serverUrl.length() != 0 && !contactIds.isEmpty()) {
            startThread(new RequestTask(contactIds, serverUrl));
        } else {
            emptyPresence.invoke(Collections.emptyMap());
        }
        ArrayList contacts2 = nearStore.loadFriends();
        ArrayList contactIds2 = new ArrayList<>(contacts2.size());
        for (Object o : contacts2) {
            contactIds2.add(((NearFriend) o).userId);
        }
        // Contacts and groups are fetched with MainScreenAction callbacks of kinds 3 and 4.
        NearMessenger.fetchContacts(nearStore, contactIds2, new MainScreenAction(this, 3));
        NearMessenger.fetchGroups(nearStore, new MainScreenAction(this, 4));
        content.addView(card(new MainScreenAction(this, 7)));
        content.addView(spacer(12));
        content.addView(card(new IndexedAction(this, 4, profile)));
        content.addView(spacer(12));
        content.addView(card(new MainScreenAction(this, 9)));
        content.addView(spacer(12));
        content.addView(card(new MainScreenAction(this, 10)));
        content.addView(spacer(12));
        content.addView(card(new MainScreenAction(this, 0)));
        content.addView(spacer(12));
        content.addView(card(new MainScreenAction(this, 2)));
        content.addView(spacer(24));
    }

    /**
     * Our own profile has no chat chip and shows a card with our stored profile. Another peer gets
     * a photo card when a local photo exists, and in both cases the profile is fetched from the
     * network.
     */
    public final void renderProfile(String peerId) {
        NearStore nearStore = this.store;
        boolean own = Objects.equals(peerId, nearStore.loadProfile().userId);
        LinearLayout layout = header("Profil", !own, new MenuActionHandler(this, 15), new PeerTask(this, peerId));
        ViewGroup content = this.hubContent;
        content.addView(layout);
        // The loading text is shown until ProfileLoadedCallback receives the fetched profile.
        content.addView(makeInfoText("Chargement du profil\u2026"));
        String avatarPath = nearStore.peerPhotoPath(peerId);
        if (!own && avatarPath != null) {
            content.addView(card(new PhotoCardBuilder(this, avatarPath, peerId, 1)));
        }
        if (own) {
            NearProfile profile = nearStore.loadProfile();
            PublicProfile draft = new PublicProfile(profile.userId, profile.displayName, profile.bio, profile.avatarPath, profile.galleryPaths);
            content.addView(card(new ProfileCardRenderer(draft, this, true)));
        }
        NearMessenger.fetchProfile(nearStore, peerId, new ProfileLoadedCallback(this, peerId, own));
    }

    /** Resolves display names of the members of a group conversation. */
    public final void loadGroupMembers(String conversationId) {
        // The group id is the conversation id without "group:"; it is used to find the group in
        // the cache.
        String groupId = removePrefix(conversationId, "group:");
        NearStore nearStore = this.store;
        NearProfile profile = nearStore.loadProfile();
        Map map = memberNames;
        String ownName = profile.displayName;
        String ownId = profile.userId;
        // Our own name is always stored, so our own messages never need a lookup.
        map.put(ownId, ownName);
        for (Object o : (List) nearStore.conversationMessages(conversationId)) {
            NearMessage message = (NearMessage) o;
            String senderId = message.fromId;
            if (senderId == null) {
                continue;
            }
            String senderName = message.fromName;
            if (senderName == null || isBlank(senderName)) {
                continue;
            }
            // Names come from messages in store order, so a sender's later name replaces an
            // earlier one.
            map.put(senderId, senderName);
        }
        NearGroup group = null;
        for (Object o : groups) {
            if (Objects.equals(((NearGroup) o).id, groupId)) {
                group = (NearGroup) o;
                break;
            }
        }
        List members;
        // Without a cached group or member list, the members are the distinct sender ids of the
        // conversation in first-seen order.
        if (group == null || (members = group.memberIds) == null) {
            Iterable iterable = nearStore.conversationMessages(conversationId);
            ArrayList list = new ArrayList<>();
            for (Object o : iterable) {
                String senderId = ((NearMessage) o).fromId;
                if (senderId != null) {
                    list.add(senderId);
                }
            }
            members = new ArrayList<>(new LinkedHashSet<>(list));
        }
        for (Object o : members) {
            String memberId = (String) o;
            // Only members other than us with no known name are handled; those already being
            // fetched are skipped.
            if (!Objects.equals(memberId, ownId) && !map.containsKey(memberId)) {
                Set set = pendingMemberLookups;
                if (set.contains(memberId)) {
                    continue;
                }
                NearFriend contact = null;
                for (Object c : nearStore.loadFriends()) {
                    if (Objects.equals(((NearFriend) c).userId, memberId)) {
                        contact = (NearFriend) c;
                        break;
                    }
                }
                String name = contact != null ? contact.displayName : null;
                if (name != null && !isBlank(name)) {
                    map.put(memberId, name);
                } else {
                    set.add(memberId);
                    NearMessenger.fetchProfile(nearStore, memberId, new StateUpdateLambda(this, memberId, conversationId, group));
                }
            }
        }
        // An uncached group triggers a groups fetch, whose PhotoCardBuilder callback gets this
        // conversation and group id.
        if (group == null) {
            NearMessenger.fetchGroups(nearStore, new PhotoCardBuilder(this, conversationId, groupId, 2));
        }
    }

    /**
     * Each call starts a new thread.
     */
    private static void startThread(Function0 block) {
        new Thread(block::invoke).start();
    }

    /**
     * True for the empty string; a char counts as blank when Character.isWhitespace or isSpaceChar
     * holds, so a no-break space is blank too.
     */
    private static boolean isBlank(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /**
     * Trims from both ends with the same blank test as isBlank; an all-blank input gives "".
     */
    private static String trim(CharSequence s) {
        int start = 0;
        int end = s.length() - 1;
        while (start <= end && isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end >= start && isWhitespace(s.charAt(end))) {
            end--;
        }
        return s.subSequence(start, end + 1).toString();
    }

    /**
     * Removes every trailing copy of c, e.g. "a//" with '/' gives "a", and a string made only of c
     * gives "".
     */
    private static String trimEnd(String s, char c) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == c) {
            end--;
        }
        return s.substring(0, end);
    }

    private static String removePrefix(String s, String prefix) {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    /**
     * First n chars, or the whole string when it is shorter.
     */
    private static String take(String s, int n) {
        return s.substring(0, Math.min(n, s.length()));
    }

    /**
     * Text after the last delimiter, or the whole string when there is none.
     */
    private static String substringAfterLast(String s, char delimiter) {
        int index = s.lastIndexOf(delimiter);
        return index == -1 ? s : s.substring(index + 1);
    }

    /**
     * Non-numeric text gives null rather than an exception.
     */
    private static Long parseLongOrNull(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The separator goes only between items; transform must return a CharSequence, e.g. three
     * items with "  " give "a  b  c".
     */
    private static String joinToString(Collection<?> items, String separator, Function1 transform) {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        for (Object item : items) {
            if (++count > 1) {
                builder.append(separator);
            }
            builder.append((CharSequence) transform.invoke(item));
        }
        return builder.toString();
    }

    /**
     * Refuses a missing source or an existing target, creates the target's parent directories, and
     * copies in 8 KiB chunks; try-with-resources closes both streams even on failure.
     */
    private static void copyFile(File source, File target) throws IOException {
        if (!source.exists()) {
            throw new IOException("Source file does not exist: " + source);
        }
        if (target.exists()) {
            throw new IOException("Target file already exists: " + target);
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * The cast to T is erased, so any Throwable is thrown without being declared; the
     * RuntimeException return type lets callers write "throw sneakyThrow(e)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
