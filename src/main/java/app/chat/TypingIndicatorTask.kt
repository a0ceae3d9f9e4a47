/*
 * Sends a one-shot PUT carrying the sender id, recipient id and typing flag as JSON, with the
 * device token in a header, and discards the outcome. Any error is dropped silently, so a failed
 * signal leaves no trace.
 */
package app.chat

/**
 * Tâche asynchrone envoyant un signal PUT /v1/typing au serveur.
 */
internal class TypingIndicatorTask(
    private val repository: NearStore,
    private val toId: String,
    private val typing: Boolean,
    private val serverUrl: String,
) : () -> Unit {
    override fun invoke() {
        try {
            val profile = repository.loadProfile()
            val body = org.json.JSONObject()
                .put("fromId", profile.userId)
                .put("toId", toId)
                .put("typing", typing)

            val url = java.net.URL("$serverUrl/v1/typing")
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "PUT"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-Near-Device-Token", repository.getOrCreateDeviceToken())
                doOutput = true
                // Short timeouts keep a slow server from holding the worker thread for more than a
                // few seconds per phase.
                connectTimeout = 4000
                readTimeout = 4000
            }
            try {
                conn.outputStream.use { out: java.io.OutputStream -> out.write(body.toString().toByteArray(java.nio.charset.Charset.forName("UTF-8"))) }
                // Reading the response code completes the exchange; the finally block disconnects
                // even when writing the body fails.
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {}
    }
}
