/*
 * Fetches pending messages for the local user from the server, stores each one through
 * NearMessenger.storeIncoming, and reports a CloudResult to the callback, blocking on network I/O
 * on the calling thread. The counts of new and updated messages choose the summary text, and when
 * autoNotify is set a notification is built from the peer holding the newest unread message. Every
 * failure ends in a failure result except a failing notification or a single bad message.
 */
package app.chat

import android.content.Context
import app.nearby.NotificationHelper
import near.chat.NearMessenger
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

internal class MessagePullTask(
    private val repository: NearStore,
    private val baseUrl: String,
    private val resultCallback: (CloudResult) -> Unit,
    private val autoNotify: Boolean,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        try {
            val profile = repository.loadProfile()
            // Falls back to the lowercased raw id when the normalizer returns null, then
            // URL-encodes it for the query string.
            val myId = ContactNormalizer.normalize(profile.userId) ?: profile.userId.lowercase(Locale.ROOT)
            val encoded = java.net.URLEncoder.encode(myId, Charsets.UTF_8.name())
            val endpoint = "$baseUrl/v1/messages?userId=$encoded"
            val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                // Asks for an uncompressed body so the raw text can be read directly.
                setRequestProperty("Accept-Encoding", "identity")
                connectTimeout = 15_000
                readTimeout = 20_000
            }
            // Any non-2xx status reports a failure that carries the status code and stops before
            // parsing.
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                resultCallback(CloudResult(false, "Erreur online (${conn.responseCode})"))
                return
            }
            val raw = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            val msgs = NearMessenger.parseMessages(raw)
            var newCount = 0
            var updatedCount = 0
            for (i in 0 until msgs.length()) {
                val msg = msgs.optJSONObject(i) ?: continue
                try {
                    // A result of 1 counts as new and 2 as updated, others are ignored; an
                    // exception here skips only this message so the rest are still stored.
                    when (NearMessenger.storeIncoming(repository, myId, baseUrl, msg, null, false)) {
                        1 -> newCount++
                        2 -> updatedCount++
                        else -> Unit
                    }
                } catch (_: Exception) {}
            }
            // Runs once, after every message in the batch has been stored.
            repository.reconcilePeers()
            val total = newCount + updatedCount
            // For example 2 new and 3 updated give "2 message(s) reçus" with total 5, while 0 new
            // and 3 updated give "Fil à jour".
            val summary = when {
                newCount > 0 -> "$newCount message(s) reçus"
                updatedCount > 0 -> "Fil à jour"
                else -> "À jour"
            }
            resultCallback(CloudResult(true, summary, total))
            // Only new messages raise a notification. Updates alone never do. A failing
            // notification does not turn the reported success into a failure.
            if (autoNotify && newCount > 0) try {
                val newestPeer = repository.peerWithNewestUnread()
                // Takes the last incoming message of that conversation that is not a call message,
                // so call entries never become the preview.
                val newestMsg = newestPeer?.let { peer ->
                    repository.loadConversation(peer).lastOrNull {
                        !it.outgoing && !NearCallManager.isCallMessage(it.text)
                    }
                }
                if (newestMsg != null) {
                    // A blank or missing sender name becomes "Near", and the preview keeps at most
                    // 100 characters of the text.
                    val sender = newestMsg.fromName?.takeIf { it.isNotBlank() } ?: "Near"
                    val preview = "$sender: ${newestMsg.text.take(100)}"
                    // The label is the display name of the friend matching the peer, or null when
                    // none matches.
                    val label = newestPeer?.let { peerId ->
                        repository.loadFriends().firstOrNull { NearStore.sameUser(it.userId, peerId) }?.displayName
                    }
                    NotificationHelper.showNewMessages(
                        context, newCount, repository.totalUnread(), preview, newestPeer, label,
                    )
                }
            } catch (_: Exception) {}
        } catch (e: Exception) {
            // Covers profile, network and parse errors, reporting the exception message or a
            // default text.
            resultCallback(CloudResult(false, e.message ?: "Échec pull"))
        }
    }
}
