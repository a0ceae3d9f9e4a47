/*
 * Runs a Bluetooth LE chat transport that acts both as a GATT server, advertising one service with
 * a write and a notify characteristic, and as a GATT client of peers found by scanning. Every
 * outgoing packet is UTF-8 JSON that goes through enqueueWrite and pumpWriteQueue, one packet at a
 * time, either as a notification to centrals or as a characteristic write to servers. Received
 * bytes enter onPacket, which dispatches on the t field. Packets above the link limit travel as
 * chatChunk pieces, reassembled by id with NACKs for gaps. Chat and media sends are retried on a
 * main-thread handler until acked.
 */
package app.chat

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Base64
import androidx.core.content.ContextCompat
import crypto.PacketSealer
import near.chat.NearMessenger
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all transport state; the scan, advertise and GATT callbacks are built with this instance,
 * and every timer runs on the main-looper handler.
 */
class Ble(
    @JvmField val ctx: Context,
    @JvmField val store: NearStore,
    @JvmField val listener: StatusListener
) {
    /**
     * Exposed so pumpWriteQueue and other code can ask it for the devices connected to the
     * GATT_SERVER profile.
     */
    @JvmField val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Null on devices without Bluetooth; start checks it before doing anything else.
     */
    private val adapter = manager.adapter
    private var scanner: BluetoothLeScanner? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Set by startServer and nulled by stop; the requeue step in pumpWriteQueue treats a null
     * server together with an empty clientGatts as the transport being stopped.
     */
    @JvmField var gattServer: BluetoothGattServer? = null
    /**
     * The notify characteristic added to our own service; pumpWriteQueue sets its value and
     * notifies centrals through it.
     */
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Client connections to remote servers, keyed by device address; pumpWriteQueue writes to all
     * of them for broadcasts, or to the one matching the target.
     */
    @JvmField val clientGatts = ConcurrentHashMap<String, BluetoothGatt>()
    /**
     * Cached write characteristic per address; when an address has no entry, pumpWriteQueue looks
     * the characteristic up in the service instead.
     */
    @JvmField val clientCharacteristics = ConcurrentHashMap<String, BluetoothGattCharacteristic>()
    /**
     * ATT MTU per address; mtuFor treats a missing entry as 23.
     */
    @JvmField val mtuByAddress = ConcurrentHashMap<String, Int>()
    /** Adresses des centrals liés à notre serveur GATT. */
    @JvmField val connectedCentrals: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Visible peers keyed by BLE address; putPeer keeps one address per real user id, while
     * placeholder ids starting with pending: or ble: may appear more than once.
     */
    @JvmField val peers = ConcurrentHashMap<String, NearPeer>()
    /**
     * Last notice time per user id, limiting notifyNewPeer to one status message every 45 s.
     */
    private val lastNewPeerNotice = ConcurrentHashMap<String, Long>()
    /**
     * Last hello sent in reply to each address; onPacket answers a hello at most once per 20 s per
     * address.
     */
    @JvmField val lastHelloAt = ConcurrentHashMap<String, Long>()
    /**
     * Main-looper handler for all retry, NACK and queue-pacing timers, so those callbacks run on
     * the main thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * An outgoing message still waiting for its ack; attempts counts sends made, starting at 1 for
     * the first one.
     */
    private data class PendingBleMessage(val msg: NearMessage, var attempts: Int = 1)

    /**
     * Messages waiting for an ack, keyed by message id; an entry's presence is what keeps its
     * retryPending chain alive.
     */
    private val pendingAcks = ConcurrentHashMap<String, PendingBleMessage>()
    /**
     * With maxRetries 3, text is resent at 2.5 s and 5 s and given up at 7.5 s; media is resent at
     * 12 s and 24 s and given up at 36 s.
     */
    private val textRetryDelayMs = 2_500L
    private val mediaRetryDelayMs = 12_000L
    private val maxRetries = 3
    /**
     * Packets waiting for the radio; only pumpWriteQueue drains it, one item at a time.
     */
    private val writeQueue = ConcurrentLinkedQueue<QueuedBleWrite>()
    /**
     * True while a packet is in flight; pumpWriteQueue returns at once while it is set, so GATT
     * operations never overlap.
     */
    @Volatile @JvmField var writing = false
    /**
     * Pause after each accepted packet; a packet that no link accepted is tried again after twice
     * this, 90 ms.
     */
    private val chunkGapMs = 45L
    /**
     * Upper bound on the per-packet size returned by mtuFor, and the single-packet limit for
     * profile photos.
     */
    private val maxPayloadSize = 350
    /**
     * Quiet time after the last received chunk before requestMissingChunks sends a NACK.
     */
    private val chunkTimeoutMs = 2_000L
    private val maxChunkRetries = 3
    /**
     * Reassembly buffers for incoming chunks, keyed by message id.
     */
    private val chunkBuffers = ConcurrentHashMap<String, PendingChatChunk>()
    /**
     * Encoded chunks already sent, per message id, so a NACK can resend exact pieces; removed on
     * ack or when retries give up.
     */
    private val pendingChunks = ConcurrentHashMap<String, SentChunkBundle>()
    /**
     * Time of the last profile-photo broadcast; sendProfilePhoto sends at most once per 45 s, and
     * onSessionReady resets this to 0 to force a send.
     */
    private var lastProfilePhotoTime = 0L

    @SuppressLint("MissingPermission")
    fun start() {
        // scanning doubles as the started flag, so a second call does nothing until stop or
        // stopScanning clears it; startServer then skips itself while advertising is still on.
        if (scanning) return
        if (adapter == null || !adapter.isEnabled) {
            listener.onConnected("Bluetooth désactivé")
            return
        }
        if (!hasBlePermissions()) {
            listener.onConnected("Permissions BLE manquantes")
            return
        }
        scanning = true
        // The server and advertising come up before the scan, so this device is reachable even
        // before it finds any peer.
        startServer()
        scanner = adapter.bluetoothLeScanner
        // Only advertisements carrying SERVICE_UUID are reported, so scanCallback sees only
        // devices advertising this service.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        scanner?.startScan(listOf(filter), settings, scanCallback)
        listener.onConnected("BLE : scan + pub (iOS / Android)")
    }

    /** Sous Android 12, les permissions BLE d'exécution n'existent pas. */
    private fun hasBlePermissions(): Boolean {
        val granted = listOf(
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE"
        ).all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        // Example: on SDK 30 with none of the three granted, granted is false, but the version
        // test still returns true.
        return granted || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // pendingAcks is cleared so any retryPending timer still posted finds no entry and does
        // nothing.
        scanning = false
        advertising = false
        pendingAcks.clear()
        // Queued packets are dropped; once gattServer is null and clientGatts is empty, a requeue
        // already posted by pumpWriteQueue drops its packet too.
        writeQueue.clear()
        // Each teardown call is wrapped in runCatching so that one failing call does not stop the
        // rest of the cleanup.
        runCatching { scanner?.stopScan(scanCallback) }
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        for (g in clientGatts.values) {
            runCatching { g.close() }
        }
        clientGatts.clear()
        clientCharacteristics.clear()
        runCatching { gattServer?.close() }
        gattServer = null
        connectedCentrals.clear()
        peers.clear()
        // An empty peer list is pushed so the UI shows no BLE peers.
        listener.onMessagesLoaded(emptyList())
        listener.onConnected("BLE arrêté")
    }

    /** BLE toujours joignable (pub + données) ; arrête seulement le scan des pairs inconnus. */
    @SuppressLint("MissingPermission")
    fun stopScanning() {
        // Advertising, the GATT server and existing client links stay up; only discovery of new
        // devices stops.
        scanning = false
        runCatching { scanner?.stopScan(scanCallback) }
        listener.onMessagesLoaded(buildPeerList())
        listener.onConnected("BLE joignable actif — radar BLE arrêté (liens conservés)")
    }

    @SuppressLint("MissingPermission")
    fun sendChat(msg: NearMessage): Boolean {
        // No visible peer for this contact: nothing is queued and no retry is scheduled.
        val target = resolvePeerKey(msg.peerId) ?: run {
            listener.onConnected("Aucun pair BLE pour ce contact")
            return false
        }
        // Plain chat body; PacketSealer.wrap turns it into the packet actually sent, and a null
        // result aborts before any retry is registered.
        val baseWrapper = JSONObject()
            .put("t", "chat")
            .put("id", msg.id)
            .put("text", msg.text)
            .put("ts", msg.createdAt)
            .put("from", store.loadProfile().userId)
            .put("to", store.resolvePeerId(msg.peerId).ifBlank { msg.peerId })
            .put("name", store.loadProfile().displayName)
        val wrapper = PacketSealer.wrap(
            ctx,
            store.resolvePeerId(msg.peerId).ifBlank { msg.peerId },
            store.loadProfile().userId,
            baseWrapper
        ) ?: return false
        val bytes = wrapper.toString().toByteArray(StandardCharsets.UTF_8)
        // putIfAbsent keeps one retry chain per id: when retryPending calls sendChat again, the
        // entry already exists, so no second timer is posted.
        if (pendingAcks.putIfAbsent(msg.id, PendingBleMessage(msg, 1)) == null) {
            handler.postDelayed({ retryPending(msg.id) }, textRetryDelayMs)
        }
        // Single-packet limit for this peer, for example a stored MTU of 185 gives 182 and no
        // stored MTU gives 20.
        val mtu = mtuFor(target)
        if (bytes.size <= mtu) {
            enqueueWrite(bytes, target)
            listener.onConnected("BLE message envoyé")
            return true
        }
        // Each chunk carries payloadSize raw bytes, keeping 80 of the limit back for the chunk's
        // own JSON, with a floor of 40. With limit 182 and a 1,000-byte packet, payloadSize is 102
        // and total is (1000 + 101) / 102 = 10.
        val payloadSize = (mtu - 80).coerceAtLeast(40)
        val total = (bytes.size + payloadSize - 1) / payloadSize
        // Every encoded chunk is kept so that a later nack can resend single sequence numbers.
        val wrappers = Array(total) { ByteArray(0) }
        var sent = false
        for (seq in 0 until total) {
            val start = seq * payloadSize
            val end = (start + payloadSize).coerceAtMost(bytes.size)
            val part = bytes.copyOfRange(start, end)
            val chunkWrapper = JSONObject()
                .put("t", "chatChunk")
                .put("id", msg.id)
                .put("seq", seq)
                .put("tot", total)
                .put("data", Base64.encodeToString(part, Base64.NO_WRAP))
            val chunkBytes = chunkWrapper.toString().toByteArray(StandardCharsets.UTF_8)
            wrappers[seq] = chunkBytes
            enqueueWrite(chunkBytes, target)
            sent = true
        }
        if (sent) {
            // Replaces any earlier bundle for the same id, so a NACK resends the chunks from the
            // latest send.
            pendingChunks[msg.id] = SentChunkBundle(wrappers, target)
            listener.onConnected("BLE message chunké ($total)")
        } else {
            listener.onConnected("Aucun pair BLE (chunks)")
        }
        return sent
    }

    /**
     * Sent with no target key, so pumpWriteQueue delivers it to every connected central and
     * server, not only to the sender.
     */
    fun sendAck(messageId: String) {
        val json = JSONObject()
            .put("t", "ack")
            .put("id", messageId)
            .put("from", store.loadProfile().userId)
            .toString()
        enqueueWrite(json.toByteArray(StandardCharsets.UTF_8), null)
    }

    /** Session BLE ouverte : réannonce le profil et la photo de profil. */
    fun onSessionReady() {
        // Nothing is announced until the store reports an avatar; sendHello applies the same
        // check.
        if (!store.hasAvatar()) return
        // Zeroing the timestamp lets sendProfilePhoto skip its 45 s throttle for this new session.
        lastProfilePhotoTime = 0L
        sendHello()
        sendProfilePhoto()
    }

    @SuppressLint("MissingPermission")
    fun sendHello() {
        if (!store.hasAvatar()) return
        // ensureKeys runs before publicKey, so the key is read only after it has been set up.
        PacketSealer.ensureKeys(ctx)
        val profile = store.loadProfile()
        // Receivers store pubKey under userId and register the sending address as an alias for
        // that user.
        val json = JSONObject()
            .put("t", "hello")
            .put("userId", profile.userId)
            .put("name", profile.displayName)
            .put("bio", profile.bio)
            .put("pubKey", PacketSealer.publicKey(ctx))
            .put("mesh", 1)
            .toString()
        val bytes = json.toByteArray(StandardCharsets.UTF_8)
        // Sans lien, rien à annoncer : chaque nouveau lien renvoie le hello.
        if (clientGatts.isEmpty() && connectedCentrals.isEmpty()) return
        // Par la file d'écriture : centrals notifiés et serveurs écrits, une opération GATT à la fois.
        enqueueWrite(bytes, null)
    }

    @SuppressLint("MissingPermission")
    private fun startServer() {
        // advertising guards against opening a second GATT server when start runs again.
        if (advertising) return
        gattServer = manager.openGattServer(ctx, gattServerCallback)
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // Peers write to this characteristic, with or without response, to deliver packets to us.
        val write = BluetoothGattCharacteristic(
            WRITE_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        // Packets go out to subscribed centrals as notifications on this characteristic.
        val notify = BluetoothGattCharacteristic(
            NOTIFY_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        // Descripteur 0x2902 : sans lui, un central (iOS) ne peut pas s'abonner aux notifications.
        notify.addDescriptor(
            BluetoothGattDescriptor(
                DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        // notifyCharacteristic must be the same object that is added to the service, because
        // pumpWriteQueue notifies through it.
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        notifyCharacteristic = notify
        gattServer?.addService(service)

        advertiser = adapter?.bluetoothLeAdvertiser
        // Connectable with timeout 0, so advertising has no time limit and runs until
        // stopAdvertising in stop.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()
        // The device name is left out, so the advertisement carries only the service UUID that
        // scanners filter on.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .build()
        advertiser?.startAdvertising(settings, data, advertiseCallback)
        advertising = true
    }

    /**
     * Set by start and cleared by stop or stopScanning; start returns early while it is true.
     */
    @JvmField var scanning = false
    /**
     * Set once startServer has begun advertising; only stop clears it.
     */
    @JvmField var advertising = false

    private val advertiseCallback = BlePublishCallback(this)

    private val scanCallback = BleScanCallback(this)

    @JvmField val gattCallback = BleGattCallback(this)

    private val gattServerCallback = BleServerCallback(this)

    /**
     * Parses the packet as JSON and branches on its t field; bytes that do not form a JSON object
     * are dropped silently.
     */
    private fun onPacket(bytes: ByteArray, address: String) {
        val json = String(bytes, StandardCharsets.UTF_8)
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        val type = o.optString("t")
        // hello and friend are handled alike: store the sender's key, bind this address to the
        // user, refresh the peer list and answer.
        if (type == "friend" || type == "hello") {
            val userId = o.optString("userId")
            val bio = o.optString("bio")
            val name = o.optString("name", "Baobab")
            if (userId.isBlank()) return
            PacketSealer.storePublicKey(ctx, userId, o.optString("pubKey").ifBlank { null })
            val resolvedUserId = store.registerEndpointAlias(address, userId, name)
            // Keeps the endpoint id that an earlier entry for this address had, falling back to
            // the address itself.
            val peer = NearPeer(peers[address]?.endpointId ?: address, resolvedUserId, name, bio, true)
            putPeer(address, peer)
            listener.onMessagesLoaded(buildPeerList())
            notifyNewPeer(resolvedUserId, name)
            // sendProfilePhoto limits itself to once per 45 s, so repeated hellos do not resend
            // the photo each time.
            sendProfilePhoto()
            val now = System.currentTimeMillis()
            val lastHello = lastHelloAt[address] ?: 0L
            // Both sides answer a hello with a hello; the 20 s window per address stops two
            // devices from bouncing hellos back and forth.
            if (now - lastHello > 20_000L) {
                lastHelloAt[address] = now
                sendHello()
            }
        } else if (type == "callAudio" || type == "call") {
            // Without a from field, the sender is taken from the peer known at this address,
            // unless that id is still a pending: or ble: placeholder.
            val from = o.optString("from").ifBlank {
                peers[address]?.userId?.takeUnless { it.startsWith("pending:") || it.startsWith("ble:") }.orEmpty()
            }
            // A call packet needs a known sender; callAudio may go on with an id resolved from the
            // address.
            if (from.isBlank() && type == "call") return
            val userId = if (from.isNotBlank()) store.registerEndpointAlias(address, from, null) else {
                store.resolvePeerId(peers[address]?.userId ?: address)
            }
            // The resolved sender is written back so handleSignal sees a from field.
            if (!o.has("from") && from.isNotBlank()) o.put("from", from)
            NearCallController.handleSignal(userId, o, store.loadProfile().userId)
        } else if (type == "sealed") {
            onSealedPacket(address, o)
        } else if (type == "typing") {
            val from = o.optString("from")
            val to = o.optString("to").takeIf { it.isNotBlank() }
            val on = o.optBoolean("on", true)
            if (from.isBlank()) return
            // Typing indicators addressed to another user are ignored; ones without a to field are
            // accepted.
            if (to != null && to.isNotBlank() && !NearStore.isSamePeer(to, store.loadProfile().userId)) return
            listener.onStateChanged(store.registerEndpointAlias(address, from, null), on)
        } else if (type == "ack") {
            val messageId = o.optString("id")
            if (messageId.isBlank()) return
            // Removing the pending entry ends retryPending at its next run, and removing the
            // bundle makes later NACKs for this id find nothing.
            pendingAcks.remove(messageId)
            pendingChunks.remove(messageId)
            // Every conversation is scanned because the ack carries only the message id; each one
            // that holds that id is rewritten.
            for (pid in store.allPeerIds()) {
                val conv = store.loadMessages(pid)
                if (conv.any { it.id == messageId }) {
                    val updated = conv.map { m ->
                        if (m.id == messageId) {
                            NearMessage.copy(m, null, "ble", true, false, null, null, null, null, 16777007)
                        } else m
                    }
                    store.saveMessages(pid, updated)
                }
            }
            // listener.onDisconnected receives the message id here, as it does after read receipts
            // and abandoned media.
            listener.onDisconnected(messageId)
            listener.onConnected("BLE · remis ✓")
        } else if (type == "chat") {
            val from = o.optString("from")
            val text = o.optString("text")
            // A missing id key gets a random UUID, but a present and empty id stays blank and is
            // rejected below.
            val id = o.optString("id", UUID.randomUUID().toString())
            val name = o.optString("name", "Baobab")
            val to = o.optString("to").takeIf { it.isNotBlank() }
            // broadcast may arrive as a boolean or as the number 1; onChatReceived drops
            // broadcasts either way.
            val isBroadcast = o.optBoolean("broadcast", false) || o.optInt("broadcast", 0) == 1
            if (from.isBlank() || text.isBlank() || id.isBlank()) return
            // Non scellé : seul l'utilisateur que ce lien a annoncé dans son hello peut en être l'auteur.
            if (!NearStore.isSamePeer(from, store.loadEndpointAliases()[address])) return
            onChatReceived(from, text, id, name, address, to, isBroadcast)
        } else if (type == "media") {
            onMediaReceived(address, o)
        } else if (type == "read") {
            val messageId = o.optString("id")
            val readerId = o.optString("from").takeIf { it.isNotBlank() }
            if (messageId.isBlank()) return
            for (pid in store.allPeerIds()) {
                val conv = store.loadMessages(pid)
                // Only outgoing messages take read receipts.
                val idx = conv.indexOfFirst { it.id == messageId && it.outgoing }
                if (idx >= 0) {
                    val m = conv[idx]
                    // A readByJson that is blank or not a JSON array starts over as an empty
                    // array.
                    val arr = runCatching { JSONArray(m.readByJson.ifBlank { "[]" }) }.getOrElse { JSONArray() }
                    // A receipt without from is recorded under the literal reader name peer.
                    val reader = readerId?.takeIf { it.isNotBlank() } ?: "peer"
                    var found = false
                    for (i in 0 until arr.length()) {
                        if (arr.optString(i) == reader) { found = true; break }
                    }
                    // Each reader is listed once, so repeated receipts leave the array unchanged.
                    if (!found) arr.put(reader)
                    val updated = conv.mapIndexed { i, msg ->
                        if (i == idx) NearMessage.copy(msg, null, null, true, false, null, null, null, arr.toString(), 16711487)
                        else msg
                    }
                    store.saveMessages(pid, updated)
                }
            }
            listener.onDisconnected(messageId)
        } else if (type == "relay") {
            val messageId = o.optString("id")
            val target = o.optString("to")
            val source = o.optString("from")
            if (messageId.isBlank()) return
            if (target.isBlank()) return
            // The seen-id check runs before both delivery and forwarding, so an id rejected by
            // rememberSeenId is neither delivered nor forwarded.
            if (!NearMessenger.rememberSeenId(ctx, messageId)) return
            if (NearMessenger.isExpired(o)) return
            // Addressed to this user: the inner payload is delivered, sealed or plain chat, and
            // the relay is not forwarded.
            if (NearStore.isSamePeer(target, store.loadProfile().userId)) {
                val payload = o.optJSONObject("payload") ?: return
                when (payload.optString("t")) {
                    "sealed" -> onSealedPacket(address, payload)
                    "chat" -> {
                        val text = payload.optString("text")
                        val name = payload.optString("name", "Baobab")
                        // The inner id falls back to the relay id when the payload has none.
                        val innerId = payload.optString("id", messageId)
                        if (source.isNotBlank() && text.isNotBlank()) {
                            onChatReceived(source, text, innerId, name, address, target, false)
                        }
                    }
                }
                return
            }
            if (NearMessenger.isExpired(o)) return
            // A missing ttl counts as 0, so only relays with a positive ttl travel further.
            val ttl = o.optInt("ttl", 0)
            if (ttl <= 0) return
            val lastHop = o.optString("lastHop")
            // A relay whose last hop is this user is not forwarded again.
            if (NearStore.isSamePeer(lastHop, store.loadProfile().userId)) return
            // withRelayHop builds the forwarded copy from our user id; the copy is handed to
            // queuePendingRelay and also broadcast at once to every link.
            val forwarded = NearMessenger.withRelayHop(store.loadProfile().userId, o)
            NearMessenger.queuePendingRelay(ctx, forwarded)
            enqueueWrite(forwarded.toString().toByteArray(StandardCharsets.UTF_8), null)
            listener.onConnected("Mesh · relay hop ${forwarded.optInt("hop")}")
        } else if (type == "profilePhoto") {
            onProfilePhotoReceived(o)
        } else if (type == "nack") {
            val messageId = o.optString("id")
            // missing lists the sequence numbers the receiver lacks; entries outside the stored
            // bundle or not numeric are skipped.
            val missing = o.optJSONArray("missing") ?: return
            if (messageId.isBlank() || missing.length() == 0) return
            // Only bundles still held in pendingChunks can be resent; profile-photo chunks are
            // never stored there.
            val bundle = pendingChunks[messageId] ?: return
            var resent = 0
            for (i in 0 until missing.length()) {
                val seq = missing.optInt(i, -1)
                if (seq in bundle.wrappers.indices) {
                    enqueueWrite(bundle.wrappers[seq], bundle.targetKey)
                    resent++
                }
            }
            if (resent > 0) listener.onConnected("BLE reprise $resent chunk(s)")
        } else if (type == "chatChunk") {
            val messageId = o.optString("id")
            val seq = o.optInt("seq", -1)
            val total = o.optInt("tot", -1)
            val data = o.optString("data")
            // A chunk is rejected unless it has an id, non-blank data, a tot from 1 to
            // MAX_CHUNK_COUNT and a seq within 0 until tot.
            if (messageId.isBlank() || seq < 0 || total <= 0 || data.isBlank()) return
            if (total > MAX_CHUNK_COUNT || seq >= total) return
            val part = runCatching { Base64.decode(data, Base64.NO_WRAP) }.getOrNull() ?: return
            // compute creates the buffer atomically for the first chunk; if a chunk reports a
            // different tot from the one the buffer holds, the parts gathered so far are cleared.
            val buffer = chunkBuffers.compute(messageId) { _, existing ->
                (existing ?: PendingChatChunk(total, ConcurrentHashMap(), System.currentTimeMillis(), 0, "")).apply {
                    if (this.total != total) parts.clear()
                }
            } ?: return
            // A duplicate seq overwrites its slot, so the part count still equals the number of
            // distinct pieces.
            buffer.parts[seq] = part
            // The last sending address is kept so the NACK goes back over that link.
            buffer.deviceKey = address
            // Un horodatage par morceau, même dans une rafale de la même milliseconde : seule la dernière échéance compte.
            val stamp = maxOf(System.currentTimeMillis(), buffer.lastChunkAt + 1)
            buffer.lastChunkAt = stamp
            // Each incomplete arrival posts its own timer carrying its stamp; requestMissingChunks
            // ignores any timer whose stamp is no longer the latest.
            if (buffer.parts.size != total) {
                // Sans nouveau morceau avant l'échéance, demande les morceaux manquants.
                handler.postDelayed({ requestMissingChunks(messageId, stamp) }, chunkTimeoutMs)
                return
            }
            // Pieces are joined in seq order; since every key is a seq below total and the count
            // equals total, each index is present.
            val out = ByteArrayOutputStream()
            for (i in 0 until total) {
                val piece = buffer.parts[i] ?: return
                out.write(piece)
            }
            val joined = out.toByteArray()
            val inner = runCatching { JSONObject(String(joined, StandardCharsets.UTF_8)) }.getOrNull() ?: return
            val innerType = inner.optString("t")
            // The buffer is removed only after the joined bytes parse as JSON.
            chunkBuffers.remove(messageId)
            // The inner t picks the handler, so chatChunk carries chat, sealed, media and
            // profile-photo packets alike.
            when (innerType) {
                "sealed" -> onSealedPacket(address, inner)
                "chat" -> {
                    val from = inner.optString("from")
                    val text = inner.optString("text")
                    val id = inner.optString("id")
                    val name = inner.optString("name", "Baobab")
                    val to = inner.optString("to").takeIf { it.isNotBlank() }
                    val isBroadcast = inner.optBoolean("broadcast", false) || inner.optInt("broadcast", 0) == 1
                    if (from.isBlank() || text.isBlank() || id.isBlank()) return
                    // Same rule as for unsealed chat: from must match the user this address
                    // announced.
                    if (!NearStore.isSamePeer(from, store.loadEndpointAliases()[address])) return
                    onChatReceived(from, text, id, name, address, to, isBroadcast)
                }
                "media" -> onMediaReceived(address, inner)
                "profilePhoto" -> onProfilePhotoReceived(inner)
                else -> return
            }
        }
    }

    /**
     * Le tampon est gardé : les morceaux renvoyés après le NACK complètent ceux déjà reçus. Sans
     * réponse, le NACK est renvoyé jusqu'à [maxChunkRetries] fois, puis le message est abandonné.
     */
    private fun requestMissingChunks(messageId: String, stamp: Long) {
        val pending = chunkBuffers[messageId] ?: return
        // A newer chunk has changed lastChunkAt, so this timer is stale and the newer timer takes
        // over.
        if (pending.lastChunkAt != stamp) return
        if (pending.parts.size == pending.total) return
        // Example: with no answer, NACKs go out 2 s, 4 s and 6 s after the last chunk; the timer
        // at 8 s finds nackCount 3 and drops the buffer.
        if (pending.nackCount >= maxChunkRetries) {
            chunkBuffers.remove(messageId)
            return
        }
        pending.nackCount += 1
        val missing = JSONArray()
        for (i in 0 until pending.total) {
            if (pending.parts[i] == null) missing.put(i)
        }
        if (missing.length() > 0) {
            enqueueWrite(
                JSONObject()
                    .put("t", "nack")
                    .put("id", messageId)
                    .put("from", store.loadProfile().userId)
                    .put("missing", missing)
                    .toString()
                    .toByteArray(StandardCharsets.UTF_8),
                pending.deviceKey.ifBlank { null }
            )
            listener.onConnected("Chunks manquants — demande de reprise")
            // Posted again with the same stamp, so the chain goes on only while no new chunk
            // arrives.
            handler.postDelayed({ requestMissingChunks(messageId, stamp) }, chunkTimeoutMs)
        }
    }

    /**
     * Handles a media packet whether it arrived plain, sealed or reassembled from chunks.
     */
    private fun onMediaReceived(address: String, o: JSONObject) {
        val from = o.optString("from")
        val id = o.optString("id").ifBlank { UUID.randomUUID().toString() }
        val name = o.optString("name", "Baobab")
        val data = o.optString("data")
        if (from.isBlank() || data.isBlank()) return
        val bytes = runCatching { Base64.decode(data, Base64.NO_WRAP) }.getOrNull() ?: return
        // Decoded files above 240,000 bytes are refused, while the sending side caps files at
        // MAX_MEDIA_BYTES, 120,000.
        if (bytes.isEmpty() || bytes.size > 240_000) return
        val kind = o.optString("kind", "file")
        val mime = o.optString("mime", "application/octet-stream")
        val fileName = o.optString("fileName", "fichier")
        // A blank caption is replaced by a label chosen by kind.
        val text = o.optString("text").ifBlank {
            when (kind) {
                "image" -> "🖼 Photo"
                "audio" -> "🎤 Vocal"
                else -> "📎 $fileName"
            }
        }
        val userId = store.registerEndpointAlias(address, from, name)
        putPeer(address, NearPeer(address, userId, name, "", true))
        val existing = store.loadConversation(userId)
        // Same duplicate rule as onChatReceived: checked before storing, with the ack sent either
        // way.
        val already = existing.any { it.id == id }
        // The file is written under the message id with an extension derived from mime.
        val path = store.saveMediaFile(bytes, id, extensionFor(mime))
        store.storeIncomingMessage(
            NearMessage(
                id, userId, text, false, "ble", System.currentTimeMillis(), true, false, kind, null,
                mime, fileName, bytes.size.toLong(), path, null, "[]", "[]", userId, name, null, null,
                null, false, null
            )
        )
        sendAck(id)
        listener.onMessagesLoaded(buildPeerList())
        if (!already) listener.onMessage(userId, text)
    }

    /**
     * Binds a peer to an address and drops any other address that holds the same real user id, so
     * a device seen at a new address appears once.
     */
    private fun putPeer(address: String, peer: NearPeer) {
        peers[address] = peer
        val uid = peer.userId
        if (uid.startsWith("pending:") || uid.startsWith("ble:")) return
        val stale = peers.entries
            .filter { it.key != address && it.value.userId == uid }
            .map { it.key }
        for (key in stale) peers.remove(key)
    }

    fun notifyNewPeer(userId: String, name: String) {
        val now = System.currentTimeMillis()
        val last = lastNewPeerNotice[userId] ?: 0L
        // Example: a second hello 30 s after the first gives no notice, while one at 50 s does.
        if (now - last < 45_000L) return
        lastNewPeerNotice[userId] = now
        val label = name.ifBlank { "Baobab" }
        if (store.isFriend(userId)) {
            listener.onConnected("Déjà dans vos contacts · $label")
        } else {
            listener.onConnected("Nouveau proche · $label")
        }
    }

    private fun onSealedPacket(address: String, o: JSONObject) {
        // PacketSealer.decodeIncoming opens the sealed envelope; a null result drops the packet.
        val inner = PacketSealer.decodeIncoming(ctx, o) ?: return
        when (inner.optString("t")) {
            "chat" -> {
                val from = inner.optString("from")
                val text = inner.optString("text")
                val id = inner.optString("id", UUID.randomUUID().toString())
                val name = inner.optString("name", "Baobab")
                val to = inner.optString("to").takeIf { it.isNotBlank() }
                if (from.isNotBlank() && text.isNotBlank() && id.isNotBlank()) {
                    onChatReceived(from, text, id, name, address, to, false)
                }
            }
            "media" -> onMediaReceived(address, inner)
        }
    }

    private fun onProfilePhotoReceived(o: JSONObject) {
        val from = o.optString("from")
        val b64 = o.optString("b64")
        if (from.isBlank()) return
        // Our own photo echoed back is ignored.
        if (from == store.loadProfile().userId) return
        if (b64.isBlank()) return
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return
        // Decoded sizes from 32 to 40,000 bytes inclusive are saved; anything else is dropped
        // silently.
        if (bytes.size in 32..40_000) {
            store.savePeerPhoto(bytes, from)
            listener.onMessagesLoaded(buildPeerList())
        }
    }

    private fun onChatReceived(
        from: String,
        text: String,
        id: String,
        name: String,
        address: String,
        to: String?,
        isBroadcast: Boolean
    ) {
        // Own messages, blocked senders, broadcasts and messages addressed to another user are all
        // dropped before anything is stored.
        if (NearStore.isSamePeer(from, store.loadProfile().userId)) return
        if (store.isBlocked(from)) return
        if (isBroadcast) return
        if (!to.isNullOrBlank() && !NearStore.isSamePeer(to, store.loadProfile().userId)) return
        // registerEndpointAlias returns the id the conversation is stored under, which may differ
        // from the raw from value.
        val targetUserId = store.registerEndpointAlias(address, from, name)
        putPeer(address, NearPeer(address, targetUserId, name, "", true))
        val existing = store.loadConversation(targetUserId)
        // The duplicate check happens before storing; the ack below still goes out for duplicates,
        // so a sender whose first ack was lost stops retrying.
        val already = existing.any { it.id == id }

        store.storeIncomingMessage(
            NearMessage(
                id, targetUserId, text, false, "ble", System.currentTimeMillis(), true, false, "text",
                null, null, null, null, null, null, "[]", "[]", targetUserId, name, null, null, null,
                false, null
            )
        )
        sendAck(id)
        listener.onMessagesLoaded(buildPeerList())
        if (!already) listener.onMessage(targetUserId, text)
    }

    fun sendTo(peerUserId: String, json: JSONObject): Boolean {
        val key = resolvePeerKey(peerUserId) ?: return false
        // from and to are filled only when absent or blank, and this writes into the caller's own
        // JSONObject.
        if (!json.has("from") || json.optString("from").isBlank()) {
            json.put("from", store.loadProfile().userId)
        }
        if (!json.has("to") || json.optString("to").isBlank()) {
            json.put("to", store.resolvePeerId(peerUserId).ifBlank { peerUserId })
        }
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        // Sent as a single packet, with no chunking and no retry tracking.
        enqueueWrite(bytes, key)
        return true
    }

    fun sendFile(
        peerId: String,
        file: File,
        kind: String,
        mime: String,
        fileName: String,
        text: String?
    ): NearMessage? {
        if (!file.isFile) return null
        val raw = runCatching { file.readBytes() }.getOrNull() ?: return null
        val safeKind = kind.ifBlank { "file" }
        val isImage = safeKind == "image" || mime.startsWith("image/")
        val data: ByteArray?
        val safeMime: String
        val safeName: String
        if (isImage) {
            // Images already within MAX_MEDIA_BYTES keep their bytes, but their mime and name are
            // still set to JPEG below.
            data = if (raw.size <= MAX_MEDIA_BYTES) {
                raw
            } else {
                // Recompresse en JPEG, puis réduit la taille si la qualité ne suffit pas.
                runCatching {
                    // This return null leaves sendFile itself, because runCatching is inline; an
                    // image that cannot be decoded sends nothing.
                    val bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
                    var quality = 72
                    var jpeg: ByteArray? = null
                    // Quality steps are 72, 60, 48 and 36; the first result within MAX_MEDIA_BYTES
                    // is kept.
                    while (quality >= 28) {
                        val out = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
                        val bytes = out.toByteArray()
                        if (bytes.size <= MAX_MEDIA_BYTES) {
                            jpeg = bytes
                            break
                        }
                        quality -= 12
                    }
                    // Fallback used only when the width exceeds 640: the longer side is scaled to
                    // 640, e.g. 4000 x 3000 becomes 640 x 480, and encoded once at quality 55.
                    if (jpeg == null && bitmap.width > 640) {
                        val scale = 640f / maxOf(bitmap.width, bitmap.height)
                        val w = (bitmap.width * scale).toInt().coerceAtLeast(1)
                        val h = (bitmap.height * scale).toInt().coerceAtLeast(1)
                        val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
                        val out = ByteArrayOutputStream()
                        scaled.compress(Bitmap.CompressFormat.JPEG, 55, out)
                        val bytes = out.toByteArray()
                        if (bytes.size <= MAX_MEDIA_BYTES) jpeg = bytes
                    }
                    jpeg
                }.getOrNull()
            }
            if (data == null) return null
            safeMime = "image/jpeg"
            // scan.png becomes scan.jpg, and a name with nothing before its last dot, such as
            // .png, becomes photo.jpg.
            safeName = fileName.substringBeforeLast('.').ifBlank { "photo" } + ".jpg"
        } else {
            // Other files are never recompressed; above the limit they are refused.
            if (raw.size > MAX_MEDIA_BYTES) return null
            data = raw
            safeMime = mime.ifBlank { "application/octet-stream" }
            safeName = fileName.ifBlank { "fichier" }
        }
        // One fresh id names both the stored file and the message, so the receiver's ack matches
        // this message.
        val mediaId = UUID.randomUUID().toString()
        val path = store.saveMediaFile(data, mediaId, extensionFor(safeMime))
        val captionText = text?.takeIf { it.isNotBlank() } ?: when (safeKind) {
            "image" -> "🖼 Photo"
            "audio" -> "🎤 Vocal"
            "video" -> "🎬 Vidéo"
            else -> "📎 $safeName"
        }
        // resolveAgainstKnown maps the peer id onto a stored contact when it returns one.
        val targetPeerId = store.resolveAgainstKnown(peerId) ?: peerId
        val me = store.loadProfile()
        val msg = NearMessage(
            mediaId, targetPeerId, captionText, true, "ble", System.currentTimeMillis(), false, false,
            safeKind, null, safeMime, safeName, data.size.toLong(), path, null, "[]", "[]", me.userId,
            me.displayName, null, null, null, false, null
        )
        // The message is stored only after the send is queued; a failed send stores nothing and
        // returns null.
        if (!sendMediaMessage(msg)) return null
        store.storeIncomingMessage(msg)
        if (pendingAcks.putIfAbsent(msg.id, PendingBleMessage(msg, 1)) == null) {
            // The delay follows kind, so anything other than text waits mediaRetryDelayMs between
            // attempts.
            val delay = if (msg.kind != "text") mediaRetryDelayMs else textRetryDelayMs
            handler.postDelayed({ retryPending(msg.id) }, delay)
        }
        listener.onConnected("BLE média en cours…")
        return msg
    }

    @SuppressLint("MissingPermission")
    fun sendMediaMessage(msg: NearMessage): Boolean {
        // The file is read again from mediaLocalPath on every call, so each retry resends what is
        // on disk.
        val path = msg.mediaLocalPath ?: return false
        val file = File(path)
        if (!file.isFile) return false
        val data = runCatching { file.readBytes() }.getOrNull() ?: return false
        if (data.size > MAX_MEDIA_BYTES) return false
        val kind = msg.kind.ifBlank { "file" }
        val mime = msg.mime ?: "application/octet-stream"
        val fileName = msg.fileName ?: "fichier"
        val caption = msg.text.ifBlank {
            when (kind) {
                "audio" -> "🎤 Vocal"
                "image" -> "🖼 Photo"
                "video" -> "🎬 Vidéo"
                else -> "📎 $fileName"
            }
        }
        // The media body goes out as plain JSON, not through PacketSealer, with the file
        // Base64-encoded.
        val wrapper = JSONObject()
            .put("t", "media")
            .put("id", msg.id)
            .put("text", caption)
            .put("ts", msg.createdAt)
            .put("from", store.loadProfile().userId)
            .put("name", store.loadProfile().displayName)
            .put("kind", kind)
            .put("mime", mime)
            .put("fileName", fileName)
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
        val bytes = wrapper.toString().toByteArray(StandardCharsets.UTF_8)
        val targetKey = resolvePeerKey(msg.peerId) ?: run {
            listener.onConnected("Aucun pair BLE pour ce média")
            return false
        }
        // Example: a 120,000-byte file becomes about 160,000 Base64 characters, so at limit 20 and
        // payloadSize 40 it needs over 4,000 chunks, still within MAX_CHUNK_COUNT.
        val mtu = mtuFor(targetKey)
        if (bytes.size <= mtu) {
            enqueueWrite(bytes, targetKey)
            listener.onConnected("BLE média envoyé")
            return true
        }
        val payloadSize = (mtu - 80).coerceAtLeast(40)
        val total = (bytes.size + payloadSize - 1) / payloadSize
        val wrappers = Array(total) { ByteArray(0) }
        var sent = false
        for (seq in 0 until total) {
            val start = seq * payloadSize
            val end = (start + payloadSize).coerceAtMost(bytes.size)
            val part = bytes.copyOfRange(start, end)
            val chunkWrapper = JSONObject()
                .put("t", "chatChunk")
                .put("id", msg.id)
                .put("seq", seq)
                .put("tot", total)
                .put("data", Base64.encodeToString(part, Base64.NO_WRAP))
            val chunkBytes = chunkWrapper.toString().toByteArray(StandardCharsets.UTF_8)
            wrappers[seq] = chunkBytes
            enqueueWrite(chunkBytes, targetKey)
            sent = true
        }
        if (sent) {
            // Kept for NACK-driven resends, as in sendChat.
            pendingChunks[msg.id] = SentChunkBundle(wrappers, targetKey)
            listener.onConnected("BLE média chunké ($total)")
        }
        return sent
    }

    fun enqueueWrite(bytes: ByteArray, targetKey: String?) {
        // The bytes are copied, so later changes to the caller's array do not alter the queued
        // packet; pumping starts straight away.
        writeQueue.offer(QueuedBleWrite(bytes.copyOf(), targetKey))
        pumpWriteQueue()
    }

    /** Envoie un paquet à la fois, espacé de [chunkGapMs] ; sans destinataire, réessaie plus tard. */
    @SuppressLint("MissingPermission")
    fun pumpWriteQueue() {
        // Calls made while a packet is in flight return here.
        if (writing) return
        val item = writeQueue.poll() ?: return
        writing = true
        val bytes = item.bytes
        val targetKey = item.targetKey
        var accepted = false
        // Connected centrals come from the manager; if that call throws, the notify step sees no
        // devices.
        val devices = runCatching { manager.getConnectedDevices(BluetoothProfile.GATT_SERVER) }.getOrNull()
            ?: emptyList()
        for (device in devices) {
            // A null target notifies every connected central; otherwise only the one whose address
            // matches, ignoring case.
            if (targetKey == null || device.address.equals(targetKey, ignoreCase = true)) {
                notifyCharacteristic?.let { ch ->
                    ch.value = bytes
                    gattServer?.notifyCharacteristicChanged(device, ch, false)
                    accepted = true
                }
            }
        }
        // Broadcasts also go to every server we are a client of; a single success anywhere counts
        // as accepted.
        if (targetKey == null) {
            for ((_, gatt) in clientGatts) {
                val ch = gatt.getService(SERVICE_UUID)?.getCharacteristic(WRITE_CHARACTERISTIC_UUID) ?: continue
                // From Android 13 the value is passed to writeCharacteristic and success means a
                // GATT_SUCCESS status; earlier versions set the value on the characteristic and
                // use the boolean result.
                val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                } else {
                    ch.value = bytes
                    ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    gatt.writeCharacteristic(ch)
                }
                if (ok) accepted = true
            }
        } else {
            // Exact address first, then a case-insensitive match.
            val gatt = clientGatts[targetKey]
                ?: clientGatts.entries.firstOrNull { it.key.equals(targetKey, ignoreCase = true) }?.value
            if (gatt != null) {
                val ch = clientCharacteristics[targetKey]
                    ?: clientCharacteristics.entries.firstOrNull { it.key.equals(targetKey, ignoreCase = true) }?.value
                    ?: gatt.getService(SERVICE_UUID)?.getCharacteristic(WRITE_CHARACTERISTIC_UUID)
                if (ch != null) {
                    val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        ch.value = bytes
                        ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        gatt.writeCharacteristic(ch)
                    }
                    if (ok) accepted = true
                }
            }
        }
        // No link took the packet: writing is released and the same item goes back at the tail
        // after 90 ms, so packets queued meanwhile may go out before it.
        if (!accepted) {
            writing = false
            handler.postDelayed({
                // Transport arrêté (stop) : le paquet est abandonné.
                if (gattServer == null && clientGatts.isEmpty()) return@postDelayed
                writeQueue.offer(item)
                pumpWriteQueue()
            }, chunkGapMs * 2)
            return
        }
        // writing is left true after an accepted packet, so every pumpWriteQueue call returns at
        // once until something clears it; ViewUpdateTask is posted after chunkGapMs.
        handler.postDelayed(ViewUpdateTask(this, 0), chunkGapMs)
    }

    fun buildPeerList(): List<NearPeer> {
        val me = store.loadProfile()
        val byUser = LinkedHashMap<String, NearPeer>()
        val pending = LinkedHashMap<String, NearPeer>()
        for ((addr, rawPeer) in peers) {
            val peer = rawPeer
            // Our own user id is never listed.
            if (peer.userId == me.userId) continue
            // Placeholders stay keyed by address, since they have no real user id to merge on.
            if (peer.userId.startsWith("pending:") || peer.userId.startsWith("ble:")) {
                pending.putIfAbsent(addr, peer)
                continue
            }
            val prev = byUser[peer.userId]
            // Entries for the same user merge: the first endpoint stays, the longer name wins with
            // ties going to the earlier one, a non-blank newer bio replaces the old, and connected
            // is true if either is.
            byUser[peer.userId] = if (prev == null) {
                peer
            } else {
                NearPeer(
                    prev.endpointId,
                    prev.userId,
                    when {
                        prev.displayName.length >= peer.displayName.length -> prev.displayName
                        else -> peer.displayName
                    },
                    peer.bio.ifBlank { prev.bio },
                    prev.connected || peer.connected
                )
            }
        }
        val out = byUser.values.toMutableList()
        // A placeholder whose address already serves as the endpoint of a resolved user is hidden;
        // the others are shown only if they have a name or are connected.
        val resolved = out.map { it.endpointId }.toHashSet()
        for ((addr, p) in pending) {
            if (addr in resolved) continue
            if (p.displayName.isNotBlank() || p.connected) out.add(p)
        }
        return out.sortedWith(CaseInsensitiveNameComparator())
    }

    /** Lien perdu : le pair quitte le radar BLE, comme un lien Nearby perdu. */
    fun markPeerDisconnected(address: String) {
        // When nothing was removed, the list is unchanged and no refresh is sent.
        peers.remove(address) ?: return
        listener.onMessagesLoaded(buildPeerList())
    }

    private fun mtuFor(address: String): Int {
        // The ATT header takes 3 bytes, and the result stays between 20 and maxPayloadSize, e.g.
        // MTU 517 gives 350 and no entry gives 20.
        val mtu = mtuByAddress[address] ?: 23
        return (mtu - 3).coerceIn(20, maxPayloadSize)
    }

    fun sendProfilePhoto() {
        val now = System.currentTimeMillis()
        // The throttle is checked before the avatar, but the timestamp moves only once a photo
        // exists.
        if (now - lastProfilePhotoTime < 45_000L) return
        val photo = store.avatarJpegBytes() ?: return
        lastProfilePhotoTime = now
        val me = store.loadProfile()
        val wrapper = JSONObject()
            .put("t", "profilePhoto")
            .put("from", me.userId)
            .put("name", me.displayName)
            .put("b64", Base64.encodeToString(photo, Base64.NO_WRAP))
        val json = wrapper.toString()
        val bytes = json.toByteArray(StandardCharsets.UTF_8)
        // Photos are broadcast to every link, and a packet of up to maxPayloadSize goes whole,
        // whatever any link's MTU is.
        if (bytes.size <= maxPayloadSize) {
            enqueueWrite(bytes, null)
            return
        }
        // payloadSize here is a fixed 270 bytes, e.g. a 20,000-byte packet gives (20000 + 269) /
        // 270 = 75 chunks.
        val payloadSize = (maxPayloadSize - 80).coerceAtLeast(40)
        val total = (bytes.size + payloadSize - 1) / payloadSize
        // The photo- id is fresh on each call and never stored in pendingChunks, so NACKs for
        // these chunks get no resend.
        val id = "photo-${UUID.randomUUID()}"
        for (seq in 0 until total) {
            val start = seq * payloadSize
            val end = (start + payloadSize).coerceAtMost(bytes.size)
            val part = bytes.copyOfRange(start, end)
            val chunkWrapper = JSONObject()
                .put("t", "chatChunk")
                .put("id", id)
                .put("seq", seq)
                .put("tot", total)
                .put("data", Base64.encodeToString(part, Base64.NO_WRAP))
            enqueueWrite(chunkWrapper.toString().toByteArray(StandardCharsets.UTF_8), null)
        }
    }

    fun sendReadReceipts(peerId: String, ids: ArrayList<String>) {
        if (ids.isEmpty()) return
        // A peer out of range yields null, which turns every receipt into a broadcast.
        val targetKey = resolvePeerKey(peerId)
        // At most the first 40 ids are sent per call; the rest are not sent.
        for (id in ids.take(40)) {
            val json = JSONObject()
                .put("t", "read")
                .put("id", id)
                .put("from", store.loadProfile().userId)
                .toString()
            enqueueWrite(json.toByteArray(StandardCharsets.UTF_8), targetKey)
        }
    }

    private fun retryPending(messageId: String) {
        // No entry means an ack arrived or stop cleared the map, and the chain ends here.
        val pending = pendingAcks[messageId] ?: return
        // attempts counts sends already made; once it reaches maxRetries the message is given up.
        if (pending.attempts >= maxRetries) {
            pendingAcks.remove(messageId)
            pendingChunks.remove(messageId)
            val m = pending.msg
            // Media with a local file is passed to store.markDelivered and reported as moved to
            // the Internet queue; text only gets a status message.
            if (m.kind != "text" && m.mediaLocalPath?.isNotBlank() == true) {
                store.markDelivered(m.peerId, m.id)
                listener.onConnected("BLE média sans ACK — file Internet")
                listener.onDisconnected(messageId)
            } else {
                listener.onConnected("BLE : pas d’ACK après $maxRetries essais")
            }
            return
        }
        pending.attempts += 1
        val m = pending.msg
        // The resend rebuilds the packet and its chunks from scratch; for text, the putIfAbsent in
        // sendChat finds this entry, so no second timer starts.
        val ok = if (m.kind != "text") sendMediaMessage(m) else sendChat(m)
        // A media resend that cannot be queued, for instance with the peer out of range, ends the
        // chain at once with the same hand-off as running out of attempts; a failed text resend
        // keeps its timer.
        if (!ok && m.kind != "text") {
            pendingAcks.remove(messageId)
            store.markDelivered(m.peerId, m.id)
            listener.onConnected("BLE média hors portée — file Internet")
            listener.onDisconnected(messageId)
            return
        }
        val delay = if (m.kind != "text") mediaRetryDelayMs else textRetryDelayMs
        listener.onConnected("BLE nouvel essai ${pending.attempts}/$maxRetries")
        handler.postDelayed({ retryPending(messageId) }, delay)
    }

    /** Adresse BLE du pair (clé de [peers]), ou null hors de portée. */
    fun addressFor(targetPeerId: String): String? = resolvePeerKey(targetPeerId)

    private fun resolvePeerKey(targetPeerId: String): String? {
        // Matching goes in three stages: the normalized or raw id against each peer's user id,
        // then the store's endpoint mapping for the id, then each address whose store mapping
        // equals the normalized id.
        val normalized = ContactNormalizer.normalize(targetPeerId) ?: targetPeerId
        peers.entries.firstOrNull { entry ->
            entry.value.userId == normalized || entry.value.userId == targetPeerId || NearStore.isSamePeer(entry.value.userId, targetPeerId)
        }?.let { return it.key }
        val resolved = store.resolveEndpoint(targetPeerId)
        if (resolved != null) {
            peers.entries.firstOrNull { it.value.userId == resolved }?.let { return it.key }
        }
        return peers.keys.firstOrNull { store.resolveEndpoint(it) == normalized }
    }

    companion object {
        /** Paquet reçu par un callback GATT (client ou serveur). */
        @JvmStatic
        fun onPacket(ble: Ble, bytes: ByteArray, address: String) = ble.onPacket(bytes, address)

        /**
         * Largest file, before Base64, that sendFile and sendMediaMessage will send.
         */
        private const val MAX_MEDIA_BYTES = 120_000
        // Plus grand média accepté, en Base64 échappé en JSON, découpé en morceaux d'au moins 40 octets.
        private const val MAX_CHUNK_COUNT = 240_000 / 3 * 4 * 2 / 40 + 1_024
        /**
         * Order matters: the jpeg and png checks run before the audio and video prefixes, and
         * audio types not matched earlier fall to m4a, e.g. audio/ogg gives ogg but audio/wav
         * gives m4a.
         */
        private fun extensionFor(mime: String): String {
            val lower = mime.lowercase(Locale.getDefault())
            return when {
                lower.contains("jpeg") || lower.contains("jpg") -> "jpg"
                lower.contains("png") -> "png"
                lower.contains("webm") -> "webm"
                lower.contains("ogg") -> "ogg"
                lower.contains("mp4") || lower.contains("m4a") || lower.contains("aac") ||
                    lower.startsWith("audio/") -> "m4a"
                lower.startsWith("video/") -> "mp4"
                else -> "bin"
            }
        }

        /**
         * Peers must use the same values: scanning filters on the service UUID, and writes look up
         * the characteristic by its UUID.
         */
        @JvmField val SERVICE_UUID: UUID = UUID.fromString("6B616F62-6162-4E65-6172-426C45303100")
        @JvmField val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("6B616F62-6162-4E65-6172-496E626F7800")
        @JvmField val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("6B616F62-6162-4E65-6172-4F7574627800")
        /**
         * The standard Client Characteristic Configuration descriptor, which centrals write to in
         * order to turn notifications on.
         */
        @JvmField val DESCRIPTOR_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
