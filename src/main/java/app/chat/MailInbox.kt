/*
 * Holds the shared inbox state and ties it to background refresh, an unread-count notification and
 * a JSON snapshot in shared preferences. refreshInbox hands an InboxRefreshTask to
 * MailApi.runAsync, and saveInboxCache writes inboxState under the preferences key that
 * loadInboxCache reads back into a ChatState. Saving reads only inboxState, so it reflects
 * whatever state was last assigned there.
 */
package app.chat

import android.content.Context

object MailInbox {
    /**
     * Volatile so that a state assigned on one thread is seen by readers on other threads.
     */
    @Volatile
    @JvmField
    var inboxState: ChatState = ChatState()
    @JvmField
    var refreshCount: Int = 0

    @JvmStatic
    fun refreshInbox(ctx: Context, onDone: Function0<*>?) {
        val callback = InboxRefreshTask(ctx, 1, onDone)
        val executor = MailApi.executor
        MailApi.runAsync(callback)
    }

    @JvmStatic
    fun showUnreadNotification(context: android.content.Context, count: Int) {
        val nm = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // A zero or negative count clears the notification instead of showing one; the same id
        // 4401 is used by cancel, the pending intent and notify, so each call replaces or removes
        // one single notification.
        if (count <= 0) {
            nm.cancel(4401)
            return
        }
        val channelId = "afro_mail"
        // The channel is created only when it does not yet exist; later calls reuse it.
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                android.app.NotificationChannel(channelId, "Afro.Email", android.app.NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // The fixed request code with FLAG_UPDATE_CURRENT keeps one pending intent whose extras
        // are refreshed, and FLAG_IMMUTABLE stops the receiver from altering it.
        val pi = android.app.PendingIntent.getActivity(
            context,
            4401,
            android.content.Intent(context, BrowserActivity::class.java).apply {
                // SINGLE_TOP reuses BrowserActivity when it is already on top instead of stacking
                // another copy.
                flags = android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("baobab_open_afro", true)
            },
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        // The text adds an s above one: a count of 1 shows "1 non lu", a count of 3 shows "3 non
        // lus".
        val notification = androidx.core.app.NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("Afro.Email")
            .setContentText("$count non lu${if (count > 1) "s" else ""}")
            .setNumber(count)
            .setContentIntent(pi)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()
        nm.notify(4401, notification)
    }

    /** The snapshot saveInboxCache kept (fromCache), for an offline refresh after a restart; state when there is none. */
    @JvmStatic
    fun loadInboxCache(context: Context, state: ChatState): ChatState {
        val text = context.getSharedPreferences("baobab", Context.MODE_PRIVATE)
            .getString("baobab.afroInboxCache", null) ?: return state
        // Malformed JSON or a non-object entry falls back to the given state rather than throwing.
        return try {
            val obj = org.json.JSONObject(text)
            val arr = obj.optJSONArray("messages") ?: org.json.JSONArray()
            // A missing messages array yields an empty list, and absent fields take the opt
            // defaults of false, zero or null.
            val list = (0 until arr.length()).map { i ->
                val m = arr.getJSONObject(i)
                EmailSummary(m.optString("id"), m.optString("subject"), m.optString("from", null), m.optString("receivedAt", null),
                    m.optBoolean("isRead"), m.optString("summary", null), m.optBoolean("hasAttachments"))
            }
            // The saved timestamp comes back through optLong, and unreadCount defaults to 0 when
            // absent.
            ChatState(true, obj.optInt("unreadCount"), obj.optString("emailHint", null), list, null, null, true, obj.optLong("at"))
        } catch (e: Exception) {
            state
        }
    }

    @JvmStatic
    fun saveInboxCache(context: android.content.Context) {
        val arr = org.json.JSONArray()
        inboxState.messages.forEach { msg ->
            arr.put(org.json.JSONObject()
                .put("id", msg.id)
                .put("subject", msg.subject)
                .put("from", msg.from)
                .put("receivedAt", msg.receivedAt)
                .put("isRead", msg.isRead)
                .put("summary", msg.summary)
                .put("hasAttachments", msg.hasAttachments)
            )
        }
        val obj = org.json.JSONObject()
            .put("emailHint", inboxState.emailHint)
            .put("unreadCount", inboxState.unreadCount)
            .put("messages", arr)
            .put("at", System.currentTimeMillis())
        context.getSharedPreferences("baobab", android.content.Context.MODE_PRIVATE)
            .edit().putString("baobab.afroInboxCache", obj.toString()).apply()
    }
}
