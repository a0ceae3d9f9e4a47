/*
 * Talks to the mail server over HTTP. It keeps the server base URL and the access and refresh
 * tokens in the "baobab" shared preferences, renews the access token and sends GraphQL requests
 * with it. graphqlFetch reads the stored token and forces refreshSession when no usable token is
 * stored. On a 401, or on an auth-looking GraphQL error, it refreshes once and calls itself again
 * with retried set, so at most two GraphQL requests go out per call. Results come back as
 * GraphqlOk, or as GraphqlFail with the kind "session", "api" or "offline". Both network methods
 * block the calling thread.
 */
package app.chat

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object MailApi {

    /**
     * There is a single worker thread, so tasks given to runAsync run one at a time in the order
     * they were submitted.
     */
    @JvmField
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** The mail site and API base (prefs "baobab", key "baobab.mailBaseUrl"). */
    @JvmStatic
    fun baseUrl(ctx: Context): String =
        (ctx.getSharedPreferences("baobab", Context.MODE_PRIVATE)
            .getString("baobab.mailBaseUrl", null) ?: "https://mail.example").trimEnd('/')

    /** A blank URL goes back to the default. */
    @JvmStatic
    fun saveBaseUrl(ctx: Context, url: String) {
        ctx.getSharedPreferences("baobab", Context.MODE_PRIVATE).edit {
            if (url.isBlank()) remove("baobab.mailBaseUrl") else putString("baobab.mailBaseUrl", url.trim())
        }
    }

    /**
     * Returns null when no token was ever saved; callers treat a token of 20 chars or fewer as
     * missing.
     */
    @JvmStatic
    fun loadToken(ctx: Context): String? =
        ctx.getSharedPreferences("baobab", Context.MODE_PRIVATE)
            .getString("baobab.afroAccessToken", null)

    @JvmStatic
    fun saveTokens(context: Context, access: String, refresh: String?) {
        // A null refresh keeps the previously stored refresh token instead of clearing it.
        context.getSharedPreferences("baobab", Context.MODE_PRIVATE).edit {
            putString("baobab.afroAccessToken", access)
            if (refresh != null) {
                putString("baobab.afroRefreshToken", refresh)
            }
        }
    }

    /**
     * Posts the stored refresh token to /api/auth/refresh and stores the tokens it gets back. With
     * force false and a token longer than 20 chars, it proceeds only when the token's exp falls
     * before two minutes from now. Every failure returns silently, including a missing refresh
     * token, a non-2xx reply, bad JSON or a network error, so callers can only tell it worked by
     * reading the token again.
     */
    @JvmStatic
    fun refreshSession(context: Context, force: Boolean) {
        val access = loadToken(context).orEmpty()
        if (!force && access.length > 20) {
            val expMs = try {
                // The JWT payload is the middle dot-separated part, in base64url. - and _ map back
                // to + and /, and '=' pads it to a multiple of four: a 22-char payload gets (4 -
                // 22 % 4) % 4 = 2, a 24-char one gets 0.
                val payload = access.split(".").getOrNull(1) ?: ""
                val padded = payload.replace('-', '+').replace('_', '/')
                val pad = (4 - padded.length % 4) % 4
                val bytes = Base64.decode(padded + "=".repeat(pad), Base64.DEFAULT)
                // exp is in seconds, hence the ×1000; a payload without exp yields 0.
                JSONObject(String(bytes)).optLong("exp", 0L) * 1000L
            } catch (e: Exception) {
                // An undecodable token gives 0, which the check below treats as unknown, so no
                // refresh happens.
                0L
            }
            // Only refresh when the token expires within the next two minutes
            if (!(expMs > 0L && expMs < System.currentTimeMillis() + 120_000L)) {
                // Reached when exp is unknown or more than two minutes away; a token that has
                // already expired passes the check and is refreshed.
                return
            }
        }

        val refresh = context.getSharedPreferences("baobab", Context.MODE_PRIVATE)
            .getString("baobab.afroRefreshToken", null)
            ?: return

        val conn = URL(baseUrl(context) + "/api/auth/refresh")
            .openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            conn.outputStream.use { out ->
                out.write(JSONObject().put("refreshToken", refresh).toString().toByteArray())
            }
            // A non-2xx reply leaves the stored tokens unchanged.
            if (conn.responseCode !in 200..299) return
            val text = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(text)
            // The new token is taken from accessToken, or from token when accessToken is blank or
            // absent.
            val newAccess = json.optString("accessToken").ifBlank { json.optString("token") }
            if (newAccess.length > 20) {
                // When the reply omits refreshToken or leaves it blank, the refresh token just
                // sent is stored again.
                saveTokens(context, newAccess, json.optString("refreshToken").ifBlank { null } ?: refresh)
            }
        } catch (e: Exception) {
            // A failed refresh leaves the stored tokens untouched
        } finally {
            // Runs on every exit, including the early return above.
            conn.disconnect()
        }
    }

    /**
     * retried is false on a caller's first call. It is true only on the single retry after a
     * refresh, which stops further recursion.
     */
    @JvmStatic
    fun graphqlFetch(context: Context, payload: JSONObject, retried: Boolean): GraphqlResult {
        var token = loadToken(context)
        // A token of 20 chars or fewer counts as missing, so one forced refresh is tried before giving
        // up.
        if (token.isNullOrBlank() || token.length <= 20) {
            refreshSession(context, force = true)
            token = loadToken(context)
        }
        if (token.isNullOrBlank() || token.length <= 20) {
            return GraphqlFail("session", "Session Mail.Example expirée — reconnectez-vous.")
        }

        val conn = URL(baseUrl(context) + "/graphql").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.doOutput = true
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }

            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && !retried) {
                refreshSession(context, force = true)
                // The retry opens its own connection; this one is closed by finally once the retry
                // returns.
                return graphqlFetch(context, payload, retried = true)
            }
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return GraphqlFail("session", "Session Mail.Example expirée — reconnectez-vous.")
            }
            if (conn.responseCode !in 200..299) {
                return GraphqlFail("api", "Messagerie indisponible (${conn.responseCode}).")
            }

            val text = conn.inputStream.bufferedReader().readText()
            val body = JSONObject(text)
            // Only errors with a null data field count as failure; a reply that has errors and
            // also data falls through and returns the data.
            if (body.has("errors") && body.isNull("data")) {
                val firstError = body.optJSONArray("errors")?.optJSONObject(0)?.optString("message").orEmpty()
                // Only the first error message is checked for keywords. For example, "JWT expired"
                // matches and gets the same one refresh and retry as a 401.
                val isAuth = Regex("unauth|jwt|token|expired|session", RegexOption.IGNORE_CASE).containsMatchIn(firstError)
                if (isAuth && !retried) {
                    refreshSession(context, force = true)
                    return graphqlFetch(context, payload, retried = true)
                }
                if (isAuth) {
                    return GraphqlFail("session", "Session Mail.Example expirée — reconnectez-vous.")
                }
                return GraphqlFail("api", firstError.ifBlank { "Erreur GraphQL." })
            }
            // A missing or non-object data field returns the empty-reply failure from inside the
            // argument.
            return GraphqlOk(body.optJSONObject("data") ?: return GraphqlFail("api", "Réponse vide."))
        } catch (e: Exception) {
            // Any exception, such as a network error or unparseable JSON, is reported as offline.
            return GraphqlFail("offline", "Hors ligne — boîte en cache locale.")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Turns a JSON address value into display text, or null when there is nothing to show. Blank
     * strings give null. Objects prefer "name <email>", then email, then address, then name. Types
     * other than these use toString.
     */
    @JvmStatic
    fun formatAddress(input: Any?): String? {
        if (input == null || input == JSONObject.NULL) return null
        when (input) {
            is String -> return input.ifBlank { null }
            is JSONArray -> {
                val parts = mutableListOf<String>()
                for (i in 0 until input.length()) {
                    // Elements that format to null are skipped and nested arrays recurse, so
                    // [["a"], {"email":"b"}, ""] gives "a, b".
                    formatAddress(input.opt(i))?.let { parts.add(it) }
                }
                return parts.joinToString(", ").ifBlank { null }
            }
            is JSONObject -> {
                val email = input.optString("email")
                val name = input.optString("name")
                if (name.isNotBlank() && email.isNotBlank()) return "$name <$email>"
                if (email.isNotBlank()) return email
                return input.optString("address").ifBlank { name.ifBlank { null } }
            }
            else -> return input.toString()
        }
    }

    /**
     * Adds only the non-blank fields, URL-encoded as to, cc, subject and body in that order; with
     * none, the bare /compose URL is returned.
     */
    @JvmStatic
    fun buildComposeUrl(ctx: Context, to: String?, cc: String?, subject: String?, body: String?): String {
        val params = mutableListOf<String>()
        if (!to.isNullOrBlank()) params.add("to=${URLEncoder.encode(to, "UTF-8")}")
        if (!cc.isNullOrBlank()) params.add("cc=${URLEncoder.encode(cc, "UTF-8")}")
        if (!subject.isNullOrBlank()) params.add("subject=${URLEncoder.encode(subject, "UTF-8")}")
        if (!body.isNullOrBlank()) {
            // The body is cut to 3500 characters before encoding, and encoding can lengthen it: é
            // becomes %C3%A9.
            val trimmed = body.take(3500)
            params.add("body=${URLEncoder.encode(trimmed, "UTF-8")}")
        }
        return if (params.isEmpty()) {
            baseUrl(ctx) + "/compose"
        } else {
            baseUrl(ctx) + "/compose?${params.joinToString("&")}"
        }
    }

    @JvmStatic
    fun runAsync(task: InboxRefreshTask) {
        executor.execute { task.invoke() }
    }

}
