/*
 * Builds and posts the Near notifications through NotificationManagerCompat, and each public post
 * creates the channels first, so callers need no setup call. Message posts first pass a
 * process-wide ten-second dedup keyed on peer and text, then post a message notification and a
 * group summary that share one PendingIntent. Nearby-friend and call posts skip that dedup, and
 * the call post also starts IncomingCallAlert. A SecurityException from posting is swallowed, so a
 * refused notification permission does not reach callers.
 */
package app.nearby;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.nordevex.baobab.NearActivity;

import util.IncomingCallAlert;

/**
 * The Near notifications: new messages (id 7101, with the unread summary 7102; opening the
 * conversation cancels both) and the incoming call (id 7103). Tapping one opens NearActivity with
 * the extras its handleOpenIntent reads.
 */
public final class NotificationHelper {

    /**
     * CHANNEL_BACKGROUND is used by NearBackgroundService for its foreground notification; the
     * other two are used here.
     */
    public static final String CHANNEL_MESSAGES = "near_messages";
    public static final String CHANNEL_CALLS = "near_calls";
    public static final String CHANNEL_BACKGROUND = "near_background";

    /**
     * Each id is also the PendingIntent request code of its notification, so each kind keeps its
     * own tap intent.
     */
    public static final int ID_MESSAGE = 7101;
    public static final int ID_SUMMARY = 7102;
    public static final int ID_CALL = 7103;
    public static final int ID_NEARBY = 7105;

    /**
     * Ties the message notification to its summary so the system can bundle them.
     */
    private static final String GROUP_MESSAGES = "baobab_near_messages";

    // The same message reaches several paths (the transport, its listener, the pull): it is
    // notified once.
    private static String lastKey;
    /**
     * Read and written only inside the class lock in notify, together with lastKey.
     */
    private static long lastAt;

    private NotificationHelper() {
    }

    public static void createChannels(Context context) {
        // Channels exist only from API 26; below that, NotificationCompat ignores the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Creating a channel whose id already exists keeps its importance and only updates its
        // name and description, so calling this on every post is cheap.
        NotificationChannel messages = new NotificationChannel(
            CHANNEL_MESSAGES, "Messages Near", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Nouveaux messages reçus");
        nm.createNotificationChannel(messages);
        NotificationChannel calls = new NotificationChannel(
            CHANNEL_CALLS, "Appels Near", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Appels entrants");
        // The call channel makes no sound: IncomingCallAlert plays the ringtone itself.
        calls.setSound(null, null);
        nm.createNotificationChannel(calls);
        NotificationChannel background = new NotificationChannel(
            CHANNEL_BACKGROUND, "Near en arrière-plan", NotificationManager.IMPORTANCE_LOW);
        background.setDescription("Réception des messages quand l'app est fermée");
        nm.createNotificationChannel(background);
    }

    /** The intent that opens NearActivity on a conversation (and its call prompt when openCall). */
    public static PendingIntent openIntent(Context context, String peerId, String peerName, boolean openCall, int requestCode) {
        Intent intent = new Intent(context, NearActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running NearActivity on top of the stack, which then
        // gets the extras through onNewIntent instead of a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (peerId != null) {
            intent.putExtra("baobab_near_open_peer_id", peerId);
        }
        if (peerName != null) {
            intent.putExtra("baobab_near_open_peer_name", peerName);
        }
        if (openCall) {
            intent.putExtra("baobab_near_open_call", true);
        }
        // Extras do not tell PendingIntents apart, so with the same request code
        // FLAG_UPDATE_CURRENT replaces the extras of the earlier one: a tap then opens the latest
        // peer.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and Android 12 and later require a mutability
            // flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    /**
     * New message(s): preview is "sender: text", totalUnread the unread count over every
     * conversation, peerId and label the conversation to open (either may be null).
     */
    public static void notify(Context context, int newCount, int totalUnread, String preview, String peerId, String label) {
        if (context == null || preview == null) {
            return;
        }
        // The paths name the sender differently ("Near" or the announced name): the key is the
        // peer and the text after "sender: ".
        int colon = preview.indexOf(": ");
        // "Near: salut" and "Alice: salut" from peer p1 both give the key "p1\nsalut"; a null
        // peerId becomes the text "null".
        String key = peerId + "\n" + (colon >= 0 ? preview.substring(colon + 2) : preview);
        long now = System.currentTimeMillis();
        synchronized (NotificationHelper.class) {
            // The same key is dropped for 10 s after it was notified; the check and the update
            // share the lock so two threads can't both pass.
            if (key.equals(lastKey) && now - lastAt < 10_000L) {
                return;
            }
            lastKey = key;
            lastAt = now;
        }
        createChannels(context);
        String title = label != null && !label.trim().isEmpty() ? label : "Baobab Near";
        // totalUnread 3 gives "3 messages non lus", 1 gives "1 message non lu"; with 0 and
        // newCount 2 it becomes "2 nouveaux messages".
        String unread = totalUnread > 1
            ? totalUnread + " messages non lus"
            : "1 message non lu";
        if (totalUnread < 1) {
            unread = newCount > 1 ? newCount + " nouveaux messages" : "Nouveau message";
        }
        PendingIntent open = openIntent(context, peerId, label, false, ID_MESSAGE);
        NotificationCompat.Builder message = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(preview)
            .setSubText(unread)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(preview))
            .setNumber(Math.max(totalUnread, newCount))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setGroup(GROUP_MESSAGES)
            .setAutoCancel(true)
            .setContentIntent(open);
        // The summary shares the message's tap intent, so tapping the bundle opens the same
        // conversation.
        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Baobab Near")
            .setContentText(unread)
            .setGroup(GROUP_MESSAGES)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .setContentIntent(open);
        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            // Reusing ID_MESSAGE replaces the previous message notification, so only the latest
            // preview is shown.
            nm.notify(ID_MESSAGE, message.build());
            nm.notify(ID_SUMMARY, summary.build());
        } catch (SecurityException ignored) {
            // Notifications refused by the user.
        }
    }

    /**
     * Same as notify, under another name.
     */
    public static void showNewMessages(Context context, int newCount, int totalUnread, String preview, String peerId, String label) {
        notify(context, newCount, totalUnread, preview, peerId, label);
    }

    /** Friends seen nearby by the background radar (id 7105); peerId opens that conversation when only one. */
    public static void showNearbyFriends(Context context, java.util.List<String> names, String peerId) {
        if (context == null || names == null || names.isEmpty()) {
            return;
        }
        createChannels(context);
        // ["Ana", "Bo"] gives "Ana, Bo sont à proximité".
        String text = names.size() == 1
            ? names.get(0) + " est à proximité"
            : android.text.TextUtils.join(", ", names) + " sont à proximité";
        // Posted on the high-importance messages channel; the name is passed as the label only
        // when exactly one friend is listed.
        NotificationCompat.Builder nearby = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Amis à proximité")
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openIntent(context, peerId, names.size() == 1 ? names.get(0) : null, false, ID_NEARBY));
        try {
            NotificationManagerCompat.from(context).notify(ID_NEARBY, nearby.build());
        } catch (SecurityException ignored) {
        }
    }

    /** Incoming call from peerId: rings until IncomingCallAlert.dismissIncomingAlert; tapping opens the prompt. */
    public static void showIncomingCall(Context context, String peerId, String name) {
        if (context == null) {
            return;
        }
        createChannels(context);
        // A blank or null name shows "Contact Near", but the raw name still goes into the intent.
        String who = name != null && !name.trim().isEmpty() ? name : "Contact Near";
        PendingIntent open = openIntent(context, peerId, name, true, ID_CALL);
        // Ongoing keeps it from being swiped away; the full-screen intent can bring the prompt up
        // over the lock screen.
        NotificationCompat.Builder call = new NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Appel Near")
            .setContentText(who + " vous appelle")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true);
        try {
            NotificationManagerCompat.from(context).notify(ID_CALL, call.build());
        } catch (SecurityException ignored) {
        }
        // The ringing starts even when posting was refused.
        IncomingCallAlert.startIncomingAlert(context);
    }
}
