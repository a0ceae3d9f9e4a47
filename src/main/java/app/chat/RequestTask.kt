/*
 * Runs one of several chat-screen jobs chosen by kind, and each job reads the untyped input,
 * payload and target slots in its own way. Kinds 2 to 5 make blocking HTTP calls against a base
 * URL held in input, and kinds 2 to 4 report back through callback functions. Kind 1 loops,
 * encoding microphone audio into signal messages for as long as the shared NearCallController
 * state stays ACTIVE. The secondary constructors fix the slot order for kinds 1, 3 and 5. The
 * remaining kinds set ChatActivity's shared peer fields or saved profile text, then ask a screen
 * to redraw or announce itself.
 */
package app.chat

import android.media.AudioRecord
import android.util.Base64
import android.widget.EditText
import com.nordevex.baobab.NearRuntime
import near.chat.NearMessenger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Background jobs of the chat screen; [kind] selects the job and how
 * [input], [payload] and [target] are read.
 */
class RequestTask(
    @JvmField val input: Any?,
    @JvmField val payload: Any?,
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : () -> Unit {
    /**
     * Kind 1 reads the call id from input, the peer id from payload and the recorder from target.
     */
    constructor(record: AudioRecord, callId: String, peerId: String) : this(callId, peerId, record, 1)

    /**
     * Kind 5 reads the base URL from input, the store from payload and the message ids from
     * target.
     */
    constructor(store: NearStore, messageIds: ArrayList<String>, apiUrl: String) : this(apiUrl, store, messageIds, 5)

    /**
     * Target is fixed to StatelessCallback.presenceReceiver, which kind 3 calls with the presence map.
     */
    constructor(userIds: ArrayList<String>, apiUrl: String) : this(apiUrl, userIds, StatelessCallback.presenceReceiver, 3)

    /**
     * Slots are cast without checks, so a wrong type throws ClassCastException, and casts placed
     * before a branch's try are not caught there.
     */
    override fun invoke() {
        when (kind) {
            // The call is accepted before the peer id and name are stored, so renderNearHub draws
            // with the new peer.
            0 -> {
                NearCallController.acceptCall()
                ChatActivity.currentPeerId = input as String
                ChatActivity.currentPeerName = payload as String
                (target as BrowserActivity).renderNearHub()
            }
            1 -> {
                // A full read fills 320 samples, which pack into 160 bytes, so the 164-byte output
                // never fills from one buffer.
                val buffer = ShortArray(320)
                val encoded = ByteArray(164)
                // Both conditions are checked once per read, so a stop takes effect only after the
                // current read returns.
                while (NearCallController.callRunning.get() && NearCallController.callState == CallPhase.ACTIVE) {
                    val read = (target as AudioRecord).read(buffer, 0, buffer.size)
                    // Short reads are dropped and the loop reads again; for example, read = 100
                    // sends nothing.
                    if (read < 160) continue
                    // The same txState object goes to every encodeSample call, in sample order,
                    // for the whole frame.
                    val txState = NearCallController.txState
                    var sampleIndex = 0
                    var byteIndex = 0
                    // Two 4-bit samples are packed into each byte.
                    while (sampleIndex + 1 < read && byteIndex < encoded.size) {
                        val sample0 = AdpcmCodec.encodeSample(buffer[sampleIndex], txState)
                        val sample1 = AdpcmCodec.encodeSample(buffer[sampleIndex + 1], txState)
                        // The first sample takes the low nibble and the second the high nibble,
                        // and toByte keeps only the low eight bits.
                        encoded[byteIndex] = ((sample1 shl 4) or (sample0 and 0x0F)).toByte()
                        // With an odd count the last sample is left out; for example, read = 161
                        // packs 160 samples into 80 bytes.
                        sampleIndex += 2
                        byteIndex += 1
                    }
                    if (byteIndex > 0) {
                        // Only the filled bytes are copied, and NO_WRAP keeps the Base64 on one
                        // line for the JSON field.
                        val data = Base64.encodeToString(encoded.copyOf(byteIndex), Base64.NO_WRAP)
                        // frameCounter is post-incremented, so each sent frame carries the current
                        // number and leaves the next one for the following frame.
                        NearCallController.sendSignal(
                            payload as String,
                            JSONObject()
                                .put("t", "callAudio")
                                .put("cid", input as String)
                                .put("s", NearCallController.frameCounter++)
                                .put("c", "adpcm8")
                                .put("d", data),
                        )
                    }
                }
            }
            // Directory fetch: input is the base URL, payload the callback and target the store;
            // on an HTTP error or exception the callback gets an empty list.
            2 -> {
                val result = emptyList<PublicProfile>()
                val store = target as NearStore
                val callback = payload as (CloudResult, Any?) -> Unit
                val profileUrl = input as String

                try {
                    val connection = URL("$profileUrl/v1/directory/online").openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("X-Near-Device-Token", store.getOrCreateDeviceToken())
                    connection.connectTimeout = 12000
                    connection.readTimeout = 15000
                    // A non-2xx code reports failure with the code in the message and returns
                    // without reading the body.
                    if (connection.responseCode !in 200..299) {
                        callback(CloudResult(false, "Directory ${connection.responseCode}"), result)
                        return
                    }

                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val root = JSONObject(body)
                    val array = root.optJSONArray("profiles") ?: JSONArray()
                    // The own id and each entry's id go through the same normalize-or-lowercase
                    // step, so they are compared in one form.
                    val selfId = ContactNormalizer.normalize(store.loadProfile().userId)
                        ?: store.loadProfile().userId.lowercase()
                    val list = mutableListOf<PublicProfile>()

                    for (i in 0 until array.length()) {
                        // Entries that are not objects are skipped.
                        val item = array.optJSONObject(i) ?: continue
                        val rawId = item.optString("userId")
                        val userId = ContactNormalizer.normalize(rawId) ?: rawId.lowercase()
                        // Blank ids and the user's own id are left out of the list.
                        if (userId.isBlank() || userId == selfId) continue
                        // A blank avatar id becomes null, so the profile has no avatar URL;
                        // non-blank media ids become URLs under the same base.
                        val avatar = item.optString("avatarMediaId").takeIf { it.isNotBlank() }
                        val gallery = mutableListOf<String>()
                        item.optJSONArray("galleryMediaIds")?.let { media ->
                            for (j in 0 until media.length()) {
                                val id = media.optString(j)
                                if (id.isNotBlank()) gallery += "$profileUrl/v1/media/$id"
                            }
                        }
                        list += PublicProfile(
                            userId,
                            item.optString("displayName", "Baobab"),
                            item.optString("bio", ""),
                            avatar?.let { "$profileUrl/v1/media/$it" },
                            gallery,
                        )
                    }

                    // The message carries the count; for example, three profiles give "3 en
                    // ligne".
                    callback(CloudResult(true, "${list.size} en ligne"), list)
                } catch (e: Exception) {
                    // The exception message is used, or "directory" when it has none.
                    callback(CloudResult(false, e.message ?: "directory"), result)
                }
            }
            // Presence lookup: input is the base URL, payload the id list and target the receiver;
            // any failure gives the receiver an empty map.
            3 -> {
                val result = emptyMap<String, NearPresence>()
                val onResult = target as (Any?) -> Unit
                val profileUrl = input as String

                try {
                    // Only the first 40 ids are sent, comma-joined and encoded as one value, so
                    // [a, b] becomes a%2Cb; a bad payload cast here also ends as an empty map.
                    val userIds = payload as List<String>
                    val ids = URLEncoder.encode(userIds.take(40).joinToString(","), "UTF-8")
                    val connection = URL("$profileUrl/v1/presence?ids=$ids").openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    if (connection.responseCode !in 200..299) {
                        onResult(result)
                        return
                    }

                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val root = JSONObject(body)
                    val map = mutableMapOf<String, NearPresence>()
                    // Each top-level key is taken as a user id; values that are not objects are
                    // skipped, a missing online flag reads false and a missing lastSeen reads 0.
                    val keys = root.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val item = root.optJSONObject(key) ?: continue
                        map[key] = NearPresence(item.optBoolean("online"), item.optLong("lastSeen"))
                    }
                    onResult(map)
                } catch (_: Exception) {
                    onResult(result)
                }
            }
            // Single-profile fetch: input is the base URL, payload the user id and target the
            // callback; every failure passes a null profile.
            4 -> {
                val callback = target as (CloudResult, Any?) -> Unit
                val profileUrl = input as String
                val userId = payload as String
                try {
                    val id = URLEncoder.encode(userId, "UTF-8")
                    val connection = URL("$profileUrl/v1/profiles/$id").openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 15000
                    connection.readTimeout = 20000
                    // 404 is checked before the general range so an unpublished profile gets its
                    // own message.
                    if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        callback(CloudResult(false, "Profil non publié"), null)
                        return
                    }
                    if (connection.responseCode !in 200..299) {
                        callback(CloudResult(false, "Erreur ${connection.responseCode}"), null)
                        return
                    }
                    val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val obj = JSONObject(body)
                    val avatarId = obj.optString("avatarMediaId").takeIf { it.isNotBlank() }
                    val gallery = mutableListOf<String>()
                    obj.optJSONArray("galleryMediaIds")?.let { media ->
                        for (i in 0 until media.length()) {
                            val mid = media.optString(i)
                            if (mid.isNotBlank()) gallery += "$profileUrl/v1/media/$mid"
                        }
                    }
                    // userId falls back to the requested id when the response lacks it.
                    val remote = PublicProfile(
                        obj.optString("userId", userId),
                        obj.optString("displayName", "Baobab"),
                        obj.optString("bio", ""),
                        avatarId?.let { "$profileUrl/v1/media/$it" },
                        gallery,
                    )
                    callback(CloudResult(true, "Profil chargé"), remote)
                } catch (e: Exception) {
                    callback(CloudResult(false, e.message ?: "Échec"), null)
                }
            }
            // Receipt post: input is the base URL, payload the store and target the message ids;
            // below, payload names the JSON body instead of the property.
            5 -> {
                val store = payload as NearStore
                val profileUrl = input as String
                try {
                    val payload = JSONObject()
                        .put("userId", store.loadProfile().userId)
                        .put("messageIds", JSONArray(target as List<String>))
                    val connection = URL("$profileUrl/v1/receipts").openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("X-Near-Device-Token", store.getOrCreateDeviceToken())
                    connection.doOutput = true
                    connection.connectTimeout = 10000
                    connection.readTimeout = 10000
                    // The body is written and the stream closed before responseCode is read.
                    connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode waits for the server's reply. Its value and the
                    // response body are unused, and the connection is then released.
                    connection.responseCode
                    connection.disconnect()
                } catch (_: Exception) {
                    // Failures are ignored.
                }
            }
            // Profile save: input is the screen, payload the name field and target the bio field.
            6 -> {
                val screen = input as ChatActivity
                val store = screen.store
                val name = (payload as EditText).text.toString()
                val bio = (target as EditText).text.toString()
                val prefs = store.prefs
                val editor = prefs.edit()
                val trimmedName = name.trim()
                // A blank name keeps the stored displayName, the bio is trimmed and cut to 160
                // characters, and createdAt is set to now only when it is not already stored.
                editor.putString("displayName", if (trimmedName.isBlank()) store.loadProfile().displayName else trimmedName)
                    .putString("bio", bio.trim().take(160))
                    .putLong("createdAt", prefs.getLong("createdAt", System.currentTimeMillis()))
                    .apply()
                // Without an avatar the text is still saved, but the profile is not announced or
                // validated; the screen only shows a toast and refreshes.
                if (!store.hasAvatar()) {
                    screen.showToast("Ajoutez au moins une photo à votre profil")
                    screen.onRefresh()
                } else {
                    (screen.activity as? NearRuntime)?.nearMeshOrNull()?.sendHelloToAll()
                    (screen.activity as? NearRuntime)?.nearBleOrNull()?.onSessionReady()
                    NearMessenger.validateProfile(
                        screen.store,
                        MainScreenAction(screen, 8),
                    )
                }
            }
            else -> {
                // Every kind not listed above opens a chat with a directory profile: the pending
                // id is cleared, the id comes from input and the name from the PublicProfile in
                // payload, and then the screen in target refreshes.
                ChatActivity.pendingProfileId = null
                ChatActivity.currentPeerId = input as String
                ChatActivity.currentPeerName = (payload as PublicProfile).displayName
                (target as ChatActivity).onRefresh()
            }
        }
    }
}
