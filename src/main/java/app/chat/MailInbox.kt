package app.chat

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object MailInbox {
    @Volatile
    @JvmField
    var inboxState: ChatState = ChatState()
    @JvmField
    var refreshCount: Int = 0

    @JvmStatic
    fun refreshInbox(ctx: Context, onDone: Function0<*>?) {
        val callback = InboxRefreshTask(ctx, 1, onDone)
        MailApi.runAsync(callback)
    }

    /** Draws the inbox panel (address hint, unread count, one row per mail) from inboxState. */
    @JvmStatic
    fun renderInbox(container: LinearLayout, activity: BrowserActivity) {
        container.removeAllViews()
        val state = inboxState
        fun line(value: String, size: Float): TextView {
            val view = TextView(activity)
            view.text = value
            view.textSize = size
            view.setPadding(0, 10, 0, 10)
            container.addView(view)
            return view
        }
        line("Afro.Email", 20f)
        if (!state.signedIn && state.messages.isEmpty()) {
            line("Non connecté — ouvrez Afro.Email et connectez-vous.", 14f)
        }
        state.emailHint?.let { line(it, 13f) }
        if (state.signedIn) line("${state.unreadCount} non lu${if (state.unreadCount > 1) "s" else ""}", 13f)
        (state.syncError ?: state.syncMessage)?.let { line(it, 12f) }
        for (item in state.messages) {
            val mail = item as EmailSummary
            val mark = if (mail.isRead) "" else "● "
            val row = line(mark + stripTags(mail.from ?: "") + "\n" + mail.subject + "\n" + (mail.summary ?: ""), 14f)
            row.setOnClickListener(ClickHandler(activity, 0, mail))
        }
        val refresh = Button(activity)
        refresh.text = "Actualiser"
        refresh.setOnClickListener { MessageRefreshTask(activity, container, 2).invoke() }
        container.addView(refresh)
    }

    /**
     * HTML to text: line breaks for <br> and block ends, tags removed, entities decoded. A part in
     * angle brackets holding an "@" is an address ("Nom <a@b.c>") and is kept.
     */
    @JvmStatic
    fun stripTags(html: String?): String {
        if (html == null) return ""
        return html
            .replace(Regex("(?i)<br\\s*/?>|</p>|</div>|</li>"), "\n")
            .replace(Regex("<(?![^>]*@)[^>]+>"), "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }

    /** The quoted original for a reply ("> " before each line); buildComposeUrl cuts it to 3500 characters. */
    @JvmStatic
    fun buildQuote(preview: MailPreview): String {
        val body = preview.bodyText?.takeIf { it.isNotBlank() } ?: stripTags(preview.bodyHtml)
        val quoted = body.lines().joinToString("\n") { "> $it" }
        return "\n\n${preview.from ?: ""} a écrit :\n$quoted"
    }

    @JvmStatic
    fun showUnreadNotification(context: android.content.Context, count: Int) {
        val nm = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        // A count of zero or below removes the notification instead of showing "0".
        if (count <= 0) {
            nm.cancel(4401)
            return
        }
        val channelId = "afro_mail"
        // A channel must exist before notifying on Android 8+. It is created only the first time.
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                android.app.NotificationChannel(channelId, "Afro.Email", android.app.NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        // FLAG_IMMUTABLE is required from Android 12.
        val pi = android.app.PendingIntent.getActivity(
            context,
            4401,
            android.content.Intent(context, BrowserActivity::class.java).apply {
                // SINGLE_TOP delivers the intent to an activity already on top instead of stacking
                // a new one.
                flags = android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("baobab_open_afro", true)
            },
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = androidx.core.app.NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("Afro.Email")
            .setContentText("$count non lu${if (count > 1) "s" else ""}")
            .setNumber(count)
            .setContentIntent(pi)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()
        // Reusing id 4401 updates the single notification instead of adding another.
        nm.notify(4401, notification)
    }

    @JvmStatic
    fun saveInboxCache(context: android.content.Context) {
        val arr = org.json.JSONArray()
        inboxState.messages.forEach { item ->
            val msg = item as EmailSummary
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
        // "at" records when the snapshot was saved. apply() writes asynchronously.
        context.getSharedPreferences("baobab", android.content.Context.MODE_PRIVATE)
            .edit().putString("baobab.afroInboxCache", obj.toString()).apply()
    }
}
