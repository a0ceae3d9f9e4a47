/*
 * Stores the local state of a nearby chat on the device. Profile fields, friends, blocked ids,
 * endpoint aliases and read markers go in one private SharedPreferences file. Photos and media go
 * in subfolders of a "near" directory in app storage, and each conversation is a JSON array in a
 * "msg-<key>.json" file in that directory. Each update reloads the whole stored list, edits it and
 * writes it back. Peer ids arrive as raw endpoint ids, "ble:" or "pending:" placeholders, or
 * "group:" ids, so resolvePeerId, sameIdentity and conversationKeys map them onto one identity.
 * mergeConversation and reconcilePeers move stored messages onto that identity.
 */
package app.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local files under app private storage plus SharedPreferences. */
public final class NearStore {
    /**
     * Used for the content resolver in copyUriToFile and to open the separate crypto preferences
     * in peerPublicKey.
     */
    public final Context ctx;
    /**
     * Holds the keys deviceToken, userId, displayName, bio, avatarPath, gallery, createdAt,
     * friends, blockedUserIds, endpointAliases, lastReadAt and nearApiUrl; list and map values are
     * stored as JSON strings.
     */
    public final SharedPreferences prefs;
    /**
     * Conversation files sit directly in this directory, so allPeerIds lists it to find stored
     * peers.
     */
    public final File baseDir;
    /**
     * Receives photos copied from the picker, named avatar-<millis>.jpg and g-<millis>.jpg.
     */
    public final File photosDir;
    /**
     * Receives photos sent by peers, one file per sanitized user id (see peerAvatarFile).
     */
    public final File peersDir;
    /**
     * Every directory is created here, so later writes do not have to create parents themselves.
     */
    public NearStore(Context context) {
        this.ctx = context;
        this.prefs = context.getSharedPreferences("baobab_near", Context.MODE_PRIVATE);
        this.baseDir = new File(context.getFilesDir(), "near");
        baseDir.mkdirs();
        this.photosDir = new File(baseDir, "photos"); photosDir.mkdirs();
        this.peersDir = new File(baseDir, "peers"); peersDir.mkdirs();
        // Assigning a final field that is declared further down is legal, because the constructor
        // runs after all field declarations are known.
        this.mediaCacheDir = new File(baseDir, "media-cache"); mediaCacheDir.mkdirs();
    }
    /**
     * Files written by saveMediaCache, named <mediaId>.<extension>.
     */
    public final File mediaCacheDir;

    /**
     * The token is two random UUIDs joined by "-", created on the first call and reused after
     * that.
     */
    public String getOrCreateDeviceToken() {
        String t = prefs.getString("deviceToken", null);
        // A stored blank value counts as absent and is replaced by a new token.
        if (t == null || t.isBlank()) {
            t = UUID.randomUUID().toString() + "-" + UUID.randomUUID();
            // apply() writes to disk in the background, but the in-memory preferences change at
            // once, so a second call in the same process reads the same token.
            prefs.edit().putString("deviceToken", t).apply();
        }
        return t;
    }

    /**
     * Reading the profile also creates the user id and the createdAt time on first use, so every
     * caller, including hasAvatar, can cause this first write.
     */
    public NearProfile loadProfile() {
        String uid = prefs.getString("userId", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("userId", uid).apply();
        }
        // Paths whose files no longer exist are left out of the returned list but stay in prefs
        // until saveGallery is called again.
        List<String> gal = new ArrayList<>();
        String galJson = prefs.getString("gallery", "[]");
        try {
            JSONArray arr = new JSONArray(galJson != null ? galJson : "[]");
            for (int i = 0; i < arr.length(); i++) {
                String p = arr.getString(i);
                File f = new File(p);
                if (f.isFile()) gal.add(p);
            }
        } catch (Throwable ignored) { }
        String dn = prefs.getString("displayName", "");
        if (dn == null) dn = "Baobab";
        else if (dn.isBlank()) dn = "Baobab " + take(uid, 4);
        String bio = prefs.getString("bio", "");
        if (bio == null) bio = "";
        String av = prefs.getString("avatarPath", null);
        // An avatar path whose file has gone is reported as null rather than as a broken path.
        if (av != null && !new File(av).isFile()) av = null;

        // createdAt is written on the first load, so later loads report the same time.
        if (!prefs.contains("createdAt")) prefs.edit().putLong("createdAt", System.currentTimeMillis()).apply();
        // The fallback to the current time is only used if the createdAt write above is not
        // visible yet.
        return new NearProfile(uid, dn, bio, av, gal, prefs.getLong("createdAt", System.currentTimeMillis()));
    }

    /**
     * Runs loadProfile through findAvatarFile on every call.
     */
    public boolean hasAvatar() {
        return findAvatarFile() != null;
    }

    /** First usable profile photo on disk (avatar, then gallery). */
    public File findAvatarFile() {
        // loadProfile has already dropped missing gallery files; the length check below also skips
        // files that exist but are empty.
        NearProfile p = loadProfile();
        if (p.avatarPath != null) {
            File f = new File(p.avatarPath);
            if (f.isFile() && f.length() > 0) return f;
        }
        for (String path : p.galleryPaths) {
            File f = new File(path);
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    /**
     * JPEG of the profile photo, downscaled to at most 160 px and compressed to at most 18000 bytes;
     * null when there is no photo or it does not fit.
     */
    public byte[] avatarJpegBytes() {
        File f = findAvatarFile();
        if (f == null) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes at a quarter of the width and height to save memory; for example, a 4000x3000
        // photo decodes as 1000x750.
        opts.inSampleSize = 4;
        Bitmap src = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        if (src == null) return null;
        int maxDim = 160;
        Bitmap scaled = src;
        // The shape is kept. For example, 1000x750 has a largest side of 1000, so r = 6.25, which
        // gives 160x120.
        int largest = Math.max(src.getWidth(), src.getHeight());
        if (largest > maxDim) {
            float r = (float) largest / maxDim;
            int w = Math.max(1, (int) (src.getWidth() / r));
            int h = Math.max(1, (int) (src.getHeight() / r));
            scaled = Bitmap.createScaledBitmap(src, w, h, true);
            // createScaledBitmap can return the same bitmap, so the source is recycled only when a
            // new one was made.
            if (scaled != src) src.recycle();
        }
        byte[] best = new byte[0];
        // Tries JPEG qualities 55, 45, 35 and 25 and stops at the first result of 18000 bytes or
        // less.
        for (int q = 55; q >= 25; q -= 10) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, q, bos);
            best = bos.toByteArray();
            if (best.length <= 18000) break;
        }
        // Recycled on every path once compression is done; only the bytes are kept.
        scaled.recycle();
        // If even quality 25 is too large, best holds that output and is rejected here, as is
        // empty output.
        if (best.length == 0 || best.length > 18000) {
            return null;
        }
        return best;
    }

    /**
     * Each call copies to a new file named by the current millis; earlier avatar files stay in
     * photosDir. The stored avatarPath changes only when the copy succeeds.
     */
    public void setAvatar(Uri uri) {
        File out = new File(photosDir, "avatar-" + System.currentTimeMillis() + ".jpg");
        String path = copyUriToFile(uri, out);
        if (path != null) prefs.edit().putString("avatarPath", path).apply();
    }

    /**
     * At most 10 photos, counted after missing files are dropped. Returns the new path, or null
     * when the gallery is full or the copy fails.
     */
    public String addGalleryPhoto(Uri uri) {
        List<String> cur = new ArrayList<>(loadProfile().galleryPaths);
        if (cur.size() >= 10) return null;
        File out = new File(photosDir, "g-" + System.currentTimeMillis() + ".jpg");
        String path = copyUriToFile(uri, out);
        if (path != null) {
            cur.add(path);
            // Writes back the list that loadProfile already filtered, so entries for deleted files
            // are also removed from prefs here.
            saveGallery(cur);
            return path;
        }
        return null;
    }

    /**
     * Replaces the whole stored gallery with the given paths, in the given order.
     */
    public void saveGallery(List<String> paths) {
        JSONArray arr = new JSONArray();
        for (String p : paths) arr.put(p);
        prefs.edit().putString("gallery", arr.toString()).apply();
    }

    /** Copies the content behind {@code uri} into {@code out}; null on failure. */
    public String copyUriToFile(Uri uri, File out) {
        // openInputStream can return null; then nothing is written and null is returned.
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in != null) {
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at end of stream; a read of 0 bytes just loops again.
                    while ((read = in.read(buffer)) >= 0) {
                        fos.write(buffer, 0, read);
                    }
                }
            }
            return in != null ? out.getAbsolutePath() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Friends come back in stored order. upsertFriend adds new friends at the front.
     */
    public ArrayList<NearFriend> loadFriends() {
        ArrayList<NearFriend> list = new ArrayList<>();
        String raw = prefs.getString("friends", "[]");
        try {
            JSONArray arr = new JSONArray(raw != null ? raw : "[]");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // optString gives "" for a missing key, and saveFriends writes "" for a null path,
                // so both, and paths whose file has gone, become null.
                String avatarPath = o.optString("avatarPath");
                if (avatarPath.isBlank() || !new File(avatarPath).isFile()) {
                    avatarPath = null;
                }
                // saveFriends writes 0 for a null last-seen time, so 0 or less reads back as null.
                long lastSeen = o.optLong("lastSeenNearbyAt", 0L);
                // A missing userId makes getString throw; the catch below then returns only the
                // friends parsed before the bad entry. A missing addedAt defaults to the current
                // time.
                list.add(new NearFriend(
                        o.getString("userId"),
                        o.optString("displayName", "Ami"),
                        avatarPath,
                        o.optString("bio", ""),
                        o.optLong("addedAt", System.currentTimeMillis()),
                        lastSeen > 0 ? lastSeen : null,
                        blankToNull(o.optString("lastEndpointId"))));
            }
        } catch (Throwable ignored) { }
        return list;
    }

    /**
     * Null fields are stored as "" or 0L so that loadFriends can turn them back into null.
     */
    public void saveFriends(List<NearFriend> friends) {
        try {
            JSONArray arr = new JSONArray();
            for (NearFriend f : friends) {
                JSONObject o = new JSONObject();
                o.put("userId", f.userId);
                o.put("displayName", f.displayName);
                o.put("avatarPath", f.avatarPath != null ? f.avatarPath : "");
                o.put("bio", f.bio);
                o.put("addedAt", f.addedAt);
                o.put("lastSeenNearbyAt", f.lastSeenNearbyAt != null ? f.lastSeenNearbyAt : 0L);
                o.put("lastEndpointId", f.lastEndpointId != null ? f.lastEndpointId : "");
                arr.put(o);
            }
            prefs.edit().putString("friends", arr.toString()).apply();
        } catch (JSONException e) {
            // Passes the checked JSONException on unchanged, without wrapping it or declaring it.
            throw rethrow(e);
        }
    }

    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s;
    }

    /** First {@code n} characters of {@code s}. */
    private static String take(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }

    /** Part of a message id before the first '~', or the whole id. */
    private static String idBeforeTilde(String id) {
        int idx = id.indexOf('~');
        return idx < 0 ? id : id.substring(0, idx);
    }

    /**
     * Matches through sameIdentity, so a differently written form of a stored id updates that
     * entry instead of adding a second one.
     */
    public void upsertFriend(NearFriend f) {
        ArrayList<NearFriend> list = loadFriends();
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            if (sameIdentity(list.get(i).userId, f.userId)) {
                idx = i;
                break;
            }
        }
        if (idx >= 0) {
            NearFriend prev = list.get(idx);
            // The stored id becomes the normalized form of the incoming id; when normalize yields
            // null, the previously stored id is kept.
            String canonical = ContactNormalizer.normalize(f.userId);
            if (canonical == null) canonical = prev.userId;
            // The incoming avatar and bio replace the stored ones only when they are present; a
            // null avatar or blank bio keeps the old value.
            String avatar = f.avatarPath != null ? f.avatarPath : prev.avatarPath;
            String bio = f.bio.isBlank() ? prev.bio : f.bio;
            list.set(idx, NearFriend.copy(f, canonical, null, avatar, bio, null, null, 114));
        } else {
            String canonical = ContactNormalizer.normalize(f.userId);
            if (canonical == null) canonical = f.userId;
            // New friends go to the front, so the stored list runs from most recently added to
            // oldest.
            list.add(0, NearFriend.copy(f, canonical, null, null, null, null, null, 126));
        }
        saveFriends(list);
    }

    /**
     * Removes every entry that sameIdentity matches, not only the first one.
     */
    public void removeFriend(String userId) {
        List<NearFriend> next = new ArrayList<>();
        for (NearFriend f : loadFriends()) {
            if (!sameIdentity(f.userId, userId)) next.add(f);
        }
        saveFriends(next);
    }

    /**
     * Reads the friends from prefs on every call.
     */
    public boolean isFriend(String userId) {
        for (NearFriend f : loadFriends()) {
            if (sameIdentity(f.userId, userId)) return true;
        }
        return false;
    }

    /**
     * Malformed JSON gives an empty list; blank entries are skipped.
     */
    public ArrayList<String> loadBlockedUserIds() {
        String raw = prefs.getString("blockedUserIds", "[]");
        JSONArray arr;
        try {
            arr = new JSONArray(raw != null ? raw : "[]");
        } catch (Throwable t) {
            arr = new JSONArray();
        }
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            String id = arr.optString(i);
            if (!id.isBlank()) ids.add(id);
        }
        return ids;
    }

    /**
     * Rewrites the list without any id that sameIdentity matches, so every stored form of that id
     * is removed.
     */
    public void unblockUser(String userId) {
        JSONArray arr = new JSONArray();
        for (String id : loadBlockedUserIds()) {
            if (!sameIdentity(id, userId)) arr.put(id);
        }
        prefs.edit().putString("blockedUserIds", arr.toString()).apply();
    }

    /**
     * A null or blank userId is never blocked, because sameIdentity returns false for it.
     */
    public boolean isBlocked(String userId) {
        for (String id : loadBlockedUserIds()) {
            if (sameIdentity(id, userId)) return true;
        }
        return false;
    }

    /**
     * May read a legacy file name chosen by messageFile. The result is immutable when no file
     * exists; if parsing fails partway, it holds the messages read before the error.
     */
    public List<NearMessage> loadMessages(String peerId) {
        File f = messageFile(peerId, false);
        if (!f.isFile()) return List.of();
        List<NearMessage> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                out.add(parseMessage(arr.getJSONObject(i)));
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * id, peerId and text are required, and getString throws when any is missing. Other fields
     * default, for example channel to "near", kind to "text" and reactions to "[]".
     */
    public static NearMessage parseMessage(JSONObject o) throws JSONException {
        String mediaLocal = o.optString("mediaLocalPath");
        // A media path whose file has gone is returned as null, so the message shows no local
        // copy.
        if (mediaLocal.isBlank() || !new File(mediaLocal).isFile()) {
            mediaLocal = null;
        }
        return new NearMessage(
                o.getString("id"),
                o.getString("peerId"),
                o.getString("text"),
                o.optBoolean("outgoing"),
                o.optString("channel", "near"),
                o.optLong("createdAt", 0L),
                o.optBoolean("delivered"),
                o.optBoolean("pendingOnline"),
                o.optString("kind", "text"),
                blankToNull(o.optString("mediaId")),
                blankToNull(o.optString("mime")),
                blankToNull(o.optString("fileName")),
                o.optLong("size", -1L) >= 0 ? o.optLong("size", -1L) : null,
                mediaLocal,
                blankToNull(o.optString("groupId")),
                o.optString("reactionsJson", "[]"),
                o.optString("readByJson", "[]"),
                blankToNull(o.optString("fromId")),
                blankToNull(o.optString("fromName")),
                blankToNull(o.optString("replyToId")),
                blankToNull(o.optString("replyToText")),
                blankToNull(o.optString("replyToName")),
                o.optBoolean("forwarded"),
                blankToNull(o.optString("forwardedFromName")));
    }

    /** Counts the writes of message files, so a screen can tell that what it shows may be stale. */
    public static volatile int messageWrites;

    /**
     * Always writes under the normalized file name from messageFile(peerId, true). The JSON goes
     * to a ".tmp" file first, then the old target is deleted and the temp file is renamed into its
     * place.
     */
    public void saveMessages(String peerId, List<NearMessage> messages) {
        try {
        File target = messageFile(peerId, true);
        // The file loadMessages(peerId) reads, the one whose messages the caller holds.
        File source = messageFile(peerId, false);
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        JSONArray arr = new JSONArray();
        for (NearMessage m : messages) {
            JSONObject o = new JSONObject();
            o.put("id", m.id);
            o.put("peerId", m.peerId);
            o.put("text", m.text);
            o.put("outgoing", m.outgoing);
            o.put("channel", m.channel);
            o.put("createdAt", m.createdAt);
            o.put("delivered", m.delivered);
            o.put("pendingOnline", m.pendingOnline);
            o.put("kind", m.kind);
            o.put("mediaId", m.mediaId != null ? m.mediaId : "");
            o.put("mime", m.mime != null ? m.mime : "");
            o.put("fileName", m.fileName != null ? m.fileName : "");
            // -1 marks a null size; parseMessage turns any negative size back into null.
            o.put("size", m.size != null ? m.size : -1L);
            o.put("mediaLocalPath", m.mediaLocalPath != null ? m.mediaLocalPath : "");
            o.put("groupId", m.groupId != null ? m.groupId : "");
            o.put("reactionsJson", m.reactionsJson);
            o.put("readByJson", m.readByJson);
            o.put("fromId", m.fromId != null ? m.fromId : "");
            o.put("fromName", m.fromName != null ? m.fromName : "");
            o.put("replyToId", m.replyToId != null ? m.replyToId : "");
            o.put("replyToText", m.replyToText != null ? m.replyToText : "");
            o.put("replyToName", m.replyToName != null ? m.replyToName : "");
            o.put("forwarded", m.forwarded);
            o.put("forwardedFromName", m.forwardedFromName != null ? m.forwardedFromName : "");
            arr.put(o);
        }
        Files.write(tmp.toPath(), arr.toString().getBytes(StandardCharsets.UTF_8));
        if (target.exists()) target.delete();
        tmp.renameTo(target);
        // Bumped after every file write, including writes made through the mark and merge methods.
        messageWrites++;
        String normalized = null;
        // Uses the same key rule as messageFile: group ids stay as given, and other ids are
        // normalized when possible.
        if (peerId.startsWith("group:") || (normalized = ContactNormalizer.normalize(peerId)) == null) {
            normalized = peerId;
        }
        // Remove the older file-name variant the messages were read from; another one still
        // holds messages the caller never loaded.
        for (String canon : new LinkedHashSet<>(Arrays.asList(peerId, normalized))) {
            File safe = new File(baseDir, "msg-" + take(canon.replace(":", "_"), 64) + ".json");
            File rawName = new File(baseDir, "msg-" + take(canon, 64) + ".json");
            // Only a legacy file that was the read source is deleted. For example, with peerId
            // "x:y" and no normalized form, if the target msg-x_y.json was missing and the read
            // came from msg-x:y.json, that raw file is removed after the write.
            if (!safe.equals(target) && safe.equals(source) && safe.isFile()) safe.delete();
            if (!rawName.equals(target) && rawName.equals(source) && rawName.isFile()) rawName.delete();
        }
        } catch (JSONException | IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * The key is the normalized id, or the raw id for groups and ids that do not normalize, with
     * ':' replaced by '_' and cut to 64 characters. For example, "group:team" gives
     * msg-group_team.json. Writes always use this name.
     */
    public File messageFile(String peerId, boolean forWrite) {
        String key;
        if (peerId.startsWith("group:") || (key = ContactNormalizer.normalize(peerId)) == null) {
            key = peerId;
        }
        File file = new File(baseDir, "msg-" + take(key.replace(":", "_"), 64) + ".json");
        if (forWrite) return file;
        File legacySafe = new File(baseDir, "msg-" + take(peerId.replace(":", "_"), 64) + ".json");
        File legacyRaw = new File(baseDir, "msg-" + take(peerId, 64) + ".json");
        // Reads fall back to names built from the unnormalized peerId: first the underscored form,
        // then the raw form.
        if (!file.isFile()) {
            if (legacySafe.isFile()) {
                file = legacySafe;
            } else if (legacyRaw.isFile()) {
                file = legacyRaw;
            }
        }
        return file;
    }

    /**
     * Null or blank ids never match, not even each other.
     */
    public static boolean sameIdentity(String a, String b) {
        if (a == null || a.isBlank() || b == null || b.isBlank()) return false;
        String ka = ContactNormalizer.normalize(a);
        // Ids that do not normalize are compared trimmed and lower-cased, so " Bob " and "bob"
        // match.
        if (ka == null) ka = a.trim().toLowerCase(Locale.ROOT);
        String kb = ContactNormalizer.normalize(b);
        if (kb == null) kb = b.trim().toLowerCase(Locale.ROOT);
        if (ka.equals(kb)) return true;
        // matchKnown is tried in both directions, so the match holds no matter which argument is
        // the shorter or partial form.
        String ma = ContactNormalizer.matchKnown(a, List.of(kb));
        if (kb.equals(ma)) return true;
        String mb = ContactNormalizer.matchKnown(b, List.of(ka));
        return ka.equals(mb);
    }

    /**
     * Only stored peer ids that normalize are offered as candidates to matchKnown.
     */
    public String resolveAgainstKnown(String raw) {
        List<String> known = new ArrayList<>();
        for (String id : allPeerIds()) {
            if (ContactNormalizer.normalize(id) != null) known.add(id);
        }
        return ContactNormalizer.matchKnown(raw, known);
    }

    /**
     * Resolves first, then normalizes the result when normalize yields a value.
     */
    public String canonicalPeerId(String raw) {
        String r = resolvePeerId(raw);
        String norm = ContactNormalizer.normalize(r);
        return norm != null ? norm : r;
    }

    /**
     * Tries group ids unchanged, endpoint aliases and friends' last endpoints, the id without its
     * "pending:" prefix, a "ble:" alias, and known peer ids. Otherwise it returns the normalized
     * or trimmed raw id.
     */
    public String resolvePeerId(String raw) {
        if (raw.startsWith("group:")) return raw;
        String res = resolveEndpoint(raw);
        if (res != null) return res;
        if (raw.startsWith("pending:")) {
            res = resolveEndpoint(raw.substring("pending:".length()));
            if (res != null) return res;
        }
        if (raw.startsWith("ble:")) {
            String bleReal = loadEndpointAliases().get(raw);
            if (bleReal != null) {
                String norm = ContactNormalizer.normalize(bleReal);
                return norm != null ? norm : bleReal;
            }
        }
        res = resolveAgainstKnown(raw);
        if (res != null) return res;
        String norm = ContactNormalizer.normalize(raw);
        return norm != null ? norm : raw.trim();
    }

    /**
     * The built-in default applies only when the key is absent; a stored empty value is returned
     * as "".
     */
    public String getNearApiUrl() {
        if (!prefs.contains("nearApiUrl")) {
            return "https://updates.example/near";
        }
        String u = prefs.getString("nearApiUrl", "");
        return u != null ? u : "";
    }

    /**
     * Malformed JSON gives an empty map; entries with a blank key or value are dropped.
     */
    public LinkedHashMap<String, String> loadEndpointAliases() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        String raw = prefs.getString("endpointAliases", "{}");
        try {
            JSONObject o = new JSONObject(raw != null ? raw : "{}");
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = o.optString(k);
                if (!k.isBlank() && !v.isBlank()) {
                    map.put(k, v);
                }
            }
        } catch (Throwable ignored) { }
        return map;
    }

    /**
     * Checks the three alias keys that registerEndpointAlias writes, then friends' last endpoint
     * ids. For example, endpoint "ABCDEFGHJK" looks up "ABCDEFGHJK", then "ble:ABCDEFGH", then
     * "pending:ABCDEFGHJK". A blank id returns null.
     */
    public String resolveEndpoint(String endpointId) {
        if (endpointId.isBlank()) return null;
        Map<String, String> aliases = loadEndpointAliases();
        String hit = aliases.get(endpointId);
        if (hit != null) {
            String n = ContactNormalizer.normalize(hit);
            return n != null ? n : hit;
        }
        hit = aliases.get("ble:" + take(endpointId, 8));
        if (hit != null) {
            String n = ContactNormalizer.normalize(hit);
            return n != null ? n : hit;
        }
        hit = aliases.get("pending:" + endpointId);
        if (hit != null) {
            String n = ContactNormalizer.normalize(hit);
            return n != null ? n : hit;
        }
        for (NearFriend f : loadFriends()) {
            if (endpointId.equals(f.lastEndpointId)) {
                String n = ContactNormalizer.normalize(f.userId);
                return n != null ? n : f.userId;
            }
        }
        return null;
    }

    /**
     * Maps an endpoint and its placeholder forms to a user, moves any conversations stored under
     * those forms onto that user, and updates a matching friend. Returns the id it used.
     */
    public String registerEndpointAlias(String endpointId, String rawUserId, String displayName) {
        try {
            String userId = ContactNormalizer.normalize(rawUserId);
            if (userId == null) userId = rawUserId;
            if (userId.isBlank()) return rawUserId;
            // Refuses to alias onto a placeholder, so a "pending:" or "ble:" id never becomes a
            // resolution target; the raw id is returned unchanged.
            if (userId.startsWith("pending:") || userId.startsWith("ble:")) {
                return rawUserId;
            }
            Map<String, String> aliases = loadEndpointAliases();
            aliases.put(endpointId, userId);
            aliases.put("ble:" + take(endpointId, 8), userId);
            aliases.put("pending:" + endpointId, userId);
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : aliases.entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
            prefs.edit().putString("endpointAliases", o.toString()).apply();
            // Merges the three placeholder conversations in turn, so messages that arrived before
            // the endpoint was known end up under the user id.
            for (String placeholder : Arrays.asList(
                    endpointId,
                    "ble:" + take(endpointId, 8),
                    "pending:" + endpointId)) {
                if (!userId.equals(placeholder)) mergeConversation(placeholder, userId);
            }
            ArrayList<NearFriend> friends = loadFriends();
            int idx = -1;
            for (int i = 0; i < friends.size(); i++) {
                if (sameIdentity(friends.get(i).userId, userId)) {
                    idx = i;
                    break;
                }
            }
            // Only a user who is already a friend is updated; an unknown user is not added to the
            // friends list.
            if (idx >= 0) {
                NearFriend prev = friends.get(idx);
                // A blank or null display name keeps the stored one.
                String name = displayName != null && !displayName.isBlank() ? displayName : prev.displayName;
                friends.set(idx, NearFriend.copy(prev, userId, name, null, null,
                        System.currentTimeMillis(), endpointId, 28));
                saveFriends(friends);
            }
            return userId;
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /** Peer-id keys under which the conversation with {@code peerId} may be stored. */
    public List<String> conversationKeys(String peerId) {
        if (peerId.startsWith("group:")) return List.of(peerId);
        String resolved = resolvePeerId(peerId);
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        keys.add(peerId);
        keys.add(resolved);
        for (String id : allPeerIds()) {
            if (id.startsWith("group:")) continue;
            if (Objects.equals(id, resolved) || Objects.equals(id, peerId)) {
                keys.add(id);
                continue;
            }
            if (Objects.equals(ContactNormalizer.matchKnown(id, List.of(resolved)), resolved)) {
                keys.add(id);
                continue;
            }
            if (Objects.equals(ContactNormalizer.normalize(id), resolved)) {
                keys.add(id);
            }
        }
        return new ArrayList<>(keys);
    }

    /**
     * Marks the message delivered and no longer pending; bit 4 of {@code defaults} keeps the stored
     * read-by list, bit 8 the stored reactions.
     */
    public static void applyDeliveryReceipt(NearStore store, String peerId, String messageId,
            String readByJson, String reactionsJson, int defaults) {
        String readBy = (defaults & 4) != 0 ? null : readByJson;
        String reactions = (defaults & 8) != 0 ? null : reactionsJson;
        // Only keys whose file holds the message are rewritten; other keys are skipped without
        // writing.
        for (String key : store.conversationKeys(peerId)) {
            List<NearMessage> msgs = store.loadMessages(key);
            if (msgs.isEmpty() || msgs.stream().noneMatch(m -> Objects.equals(m.id, messageId))) continue;
            List<NearMessage> next = new ArrayList<>(msgs.size());
            for (NearMessage m : msgs) {
                if (Objects.equals(m.id, messageId)) {
                    m = NearMessage.copy(m, null, null, true, false, null, null,
                            reactions == null ? m.reactionsJson : reactions,
                            readBy == null ? m.readByJson : readBy, 16678719);
                }
                next.add(m);
            }
            store.saveMessages(key, next);
        }
    }

    /**
     * Scans every conversation key and rewrites only the files that hold messageId, passing
     * "online" to NearMessage.copy for the matching message.
     */
    public void markDelivered(String peerId, String messageId) {
            for (String key : conversationKeys(peerId)) {
                List<NearMessage> msgs = loadMessages(key);
                if (msgs.isEmpty() || msgs.stream().noneMatch(m -> messageId.equals(m.id))) continue;
                List<NearMessage> next = new ArrayList<>();
                for (NearMessage m : msgs) {
                    if (messageId.equals(m.id)) {
                        m = NearMessage.copy(m, null, "online", false, true, null, null, null, null, 16777071);
                    }
                    next.add(m);
                }
                saveMessages(key, next);
            }
        }

    /**
     * Same scan as markDelivered; route is passed to NearMessage.copy for the matching message
     * only.
     */
    public void setMessageRoute(String peerId, String messageId, String route) {
            for (String key : conversationKeys(peerId)) {
                List<NearMessage> msgs = loadMessages(key);
                if (msgs.isEmpty() || msgs.stream().noneMatch(m -> messageId.equals(m.id))) continue;
                List<NearMessage> next = new ArrayList<>();
                for (NearMessage m : msgs) {
                    if (messageId.equals(m.id)) {
                        m = NearMessage.copy(m, null, null, false, false, null, route, null, null, 16769023);
                    }
                    next.add(m);
                }
                saveMessages(key, next);
            }
        }

    /** Sets the message's channel to "mesh" and clears its delivered and pending flags. */
    public void markViaMesh(String peerId, String messageId) {
            // Each key whose file holds the message is loaded, changed and saved on its own.
            for (String key : conversationKeys(peerId)) {
                List<NearMessage> msgs = loadMessages(key);
                if (msgs.isEmpty() || msgs.stream().noneMatch(m -> messageId.equals(m.id))) continue;
                List<NearMessage> next = new ArrayList<>();
                for (NearMessage m : msgs) {
                    if (messageId.equals(m.id)) {
                        m = NearMessage.copy(m, null, "mesh", false, false, null, null, null, null, 16777007);
                    }
                    next.add(m);
                }
                saveMessages(key, next);
            }
        }

    /**
     * Stores one message under its canonical peer id, unless it is a duplicate, comes from a
     * blocked sender, or has a peer that cannot be resolved.
     */
    public void storeIncoming(NearMessage msg) {
            // In group messages the sender is fromId; otherwise it is the peer. Only incoming
            // messages are checked against the block list.
            String senderId = msg.fromId != null ? msg.fromId : msg.peerId;
            if (!msg.outgoing && isBlocked(senderId)) {
                return;
            }
            String canon = canonicalPeerId(msg.peerId);
            // A message whose peer still resolves only to a placeholder is dropped, not stored.
            if (canon.startsWith("pending:") || canon.startsWith("ble:")) return;
            // Messages stored earlier under the placeholder are moved to the canonical id first,
            // so they are not left in a separate file.
            if (!msg.peerId.equals(canon) && (msg.peerId.startsWith("pending:") || msg.peerId.startsWith("ble:"))) {
                mergeConversation(msg.peerId, canon);
            }
            NearMessage incoming = canon.equals(msg.peerId)
                    ? msg
                    : NearMessage.copy(msg, canon, null, false, false, null, null, null, null, 16777213);
            // conversationMessages gathers messages from every stored file that belongs to this
            // peer, and the combined list is saved under canon alone.
            List<NearMessage> list = new ArrayList<>(conversationMessages(canon));
            // An id counts as a duplicate when the part before '~' matches. For example, incoming
            // "abc~2" is dropped when "abc" or "abc~1" is already stored.
            String incomingBase = idBeforeTilde(incoming.id);
            boolean dup = list.stream().anyMatch(m ->
                    m.id.equals(incoming.id)
                            || idBeforeTilde(m.id).equals(incomingBase));
            if (dup) return;
            list.add(incoming);
            saveMessages(canon, list);
        }

    /** Moves the messages and read marker of one peer id onto another. */
    public void mergeConversation(String fromPeerId, String toPeerId) {
        try {
            if (fromPeerId.equals(toPeerId)) return;
            List<NearMessage> legacy = loadMessages(fromPeerId);
            List<NearMessage> target = loadMessages(toPeerId);
            // Target messages come first, so when the same id appears in both lists, the copy
            // already under toPeerId is kept.
            List<NearMessage> merged = new ArrayList<>(target);
            merged.addAll(legacy);
            List<NearMessage> next = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (NearMessage m : merged) {
                if (!seen.add(m.id)) continue;
                if (fromPeerId.equals(m.peerId)) {
                    // Messages taken from the old id are rewritten to carry toPeerId.
                    m = NearMessage.copy(m, toPeerId, null, false, false, null, null, null, null, 16777213);
                }
                next.add(m);
            }
            next.sort(new MessageComparator());
            saveMessages(toPeerId, next);
            File legacyFile = messageFile(fromPeerId, false);
            // Deletes the file that was read for fromPeerId unless it is the file just written,
            // which would erase the merged result.
            if (!legacyFile.equals(messageFile(toPeerId, true))) legacyFile.delete();
            LinkedHashMap<String, Long> reads = loadLastReadAt();
            if (reads.containsKey(fromPeerId)) {
                // The later of the two read times is kept under toPeerId. For example, from=500
                // and to=300 give to=500, and the from entry is removed.
                long readAt = Math.max(
                        reads.get(toPeerId) != null ? reads.get(toPeerId) : 0L,
                        reads.get(fromPeerId) != null ? reads.get(fromPeerId) : 0L);
                reads.put(toPeerId, readAt);
                reads.remove(fromPeerId);
                JSONObject o = new JSONObject();
                for (Map.Entry<String, Long> e : reads.entrySet()) {
                    o.put(e.getKey(), e.getValue());
                }
                prefs.edit().putString("lastReadAt", o.toString()).apply();
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * For groups, the messages from its keys are merged with duplicates removed. For other peers,
     * every non-group file is scanned, and a message is taken if its peerId matches, or if it is
     * incoming and its fromId matches. Messages with a groupId are left out.
     */
    public List<NearMessage> conversationMessages(String peerId) {
        if (peerId.startsWith("group:")) {
            List<NearMessage> all = new ArrayList<>();
            for (String key : conversationKeys(peerId)) {
                all.addAll(loadMessages(key));
            }
            Set<String> seen = new HashSet<>();
            List<NearMessage> unique = new ArrayList<>();
            for (NearMessage m : all) {
                if (seen.add(m.id)) unique.add(m);
            }
            unique.sort(new MessageComparator());
            return unique;
        }
        String target = resolvePeerId(peerId);
        LinkedHashMap<String, NearMessage> byId = new LinkedHashMap<>();
        for (String key : allPeerIds()) {
            if (key.startsWith("group:")) continue;
            for (NearMessage m : loadMessages(key)) {
                boolean belongs;
                if (target.startsWith("group:")) {
                    belongs = Objects.equals(m.peerId, target)
                            || Objects.equals(m.groupId, target.substring("group:".length()));
                } else if (m.groupId == null || m.groupId.isBlank()) {
                    belongs = !m.peerId.startsWith("group:")
                            && (sameIdentity(m.peerId, target) || (!m.outgoing && sameIdentity(m.fromId, target)));
                } else {
                    belongs = false;
                }
                // The first copy of each id wins, in allPeerIds order.
                if (belongs && !byId.containsKey(m.id)) {
                    if (!Objects.equals(m.peerId, target)) {
                        // A message found under another id form is rewritten to carry the resolved
                        // id, so callers see a single peer id.
                        m = NearMessage.copy(m, target, null, false, false, null, null, null, null, 16777213);
                    }
                    byId.put(m.id, m);
                }
            }
        }
        List<NearMessage> result = new ArrayList<>(byId.values());
        result.sort(new MessageComparator());
        return result;
    }

    /**
     * Only the "group_" prefix is turned back into "group:"; other underscores stay. For example,
     * msg-ble_ab.json gives "ble_ab".
     */
    public static String peerIdFromFileName(String name) {
        String id = name.startsWith("msg-") ? name.substring("msg-".length()) : name;
        if (id.endsWith(".json")) {
            id = id.substring(0, id.length() - ".json".length());
        }
        if (id.startsWith("group_")) {
            return "group:" + id.substring("group_".length());
        }
        return id;
    }

    /**
     * Friends come first, then ids taken from file names, which appear in whatever order listFiles
     * returns. A friend without a file and a file without a friend are both included.
     */
    public LinkedHashSet<String> allPeerIds() {
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            for (NearFriend f : loadFriends()) {
                ids.add(f.userId);
            }
            File[] files = baseDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith("msg-") && f.getName().endsWith(".json")) {
                        ids.add(peerIdFromFileName(f.getName()));
                    }
                }
            }
            return ids;
        }

    /**
     * Malformed JSON gives an empty map.
     */
    public LinkedHashMap<String, Long> loadLastReadAt() {
            LinkedHashMap<String, Long> map = new LinkedHashMap<>();
            try {
                JSONObject o = new JSONObject(prefs.getString("lastReadAt", "{}"));
                Iterator<String> keys = o.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    map.put(k, o.optLong(k, 0L));
                }
            } catch (Throwable ignored) { }
            return map;
        }

    /**
     * Stores the time under the exact peerId given, with no resolution, and unreadCount looks it
     * up the same way, so both must be called with the same id form.
     */
    public void markConversationRead(String peerId) {
        try {
            LinkedHashMap<String, Long> map = loadLastReadAt();
            map.put(peerId, System.currentTimeMillis());
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Long> e : map.entrySet()) {
                o.put(e.getKey(), e.getValue());
            }
            prefs.edit().putString("lastReadAt", o.toString()).apply();
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /**
     * Same scan as markDelivered; only the matching message is changed through NearMessage.copy.
     */
    public void markMessageRead(String peerId, String messageId) {
            for (String key : conversationKeys(peerId)) {
                List<NearMessage> msgs = loadMessages(key);
                if (msgs.isEmpty() || msgs.stream().noneMatch(m -> messageId.equals(m.id))) continue;
                List<NearMessage> next = new ArrayList<>();
                for (NearMessage m : msgs) {
                    if (messageId.equals(m.id)) {
                        m = NearMessage.copy(m, null, null, true, false, null, null, null, null, 16777023);
                    }
                    next.add(m);
                }
                saveMessages(key, next);
            }
        }

    /**
     * Counts incoming messages created strictly after the read marker. With no marker, readAt is
     * 0, so every incoming message with a positive time counts.
     */
    public int unreadCount(String peerId) {
            Map<String, Long> reads = loadLastReadAt();
            long readAt = reads.get(peerId) != null ? reads.get(peerId) : 0L;
            return (int) conversationMessages(peerId).stream()
                    .filter(m -> !m.outgoing && m.createdAt > readAt)
                    .count();
        }

    /**
     * Adds unreadCount over every id from allPeerIds, group ids included.
     */
    public int totalUnread() {
            int n = 0;
            for (String id : allPeerIds()) n += unreadCount(id);
            return n;
        }

    /**
     * Groups are skipped. Because the comparison uses >=, the later peer in iteration order wins a
     * tie. Returns null when nothing is unread.
     */
    public String peerWithNewestUnread() {
            String bestPeer = null;
            long bestTime = 0L;
            for (String peerId : allPeerIds()) {
                if (peerId.startsWith("group:")) continue;
                Map<String, Long> reads = loadLastReadAt();
                long readAt = reads.get(peerId) != null ? reads.get(peerId) : 0L;
                NearMessage newest = conversationMessages(peerId).stream()
                        .filter(m -> !m.outgoing && m.createdAt > readAt)
                        .max(java.util.Comparator.comparingLong(m -> m.createdAt))
                        .orElse(null);
                if (newest != null && newest.createdAt >= bestTime) {
                    bestTime = newest.createdAt;
                    bestPeer = peerId;
                }
            }
            return bestPeer;
        }

    /**
     * Reads the separate "baobab_near_crypto" preferences under "peer_pub_" plus the normalized
     * id; a blank stored value gives null.
     */
    public String peerPublicKey(String userId) {
        String normalized = ContactNormalizer.normalize(userId);
        String key = normalized != null ? normalized : userId;
        String stored = ctx.getSharedPreferences("baobab_near_crypto", Context.MODE_PRIVATE)
                .getString("peer_pub_" + key, null);
        return stored != null && !stored.isBlank() ? stored : null;
    }

    /**
     * Writes the bytes to <mediaId>.<extension> in the cache and returns the absolute path,
     * replacing any file of the same name.
     */
    public String saveMediaCache(byte[] bytes, String mediaId, String extension) {
        File file = new File(mediaCacheDir, mediaId + "." + extension);
        try {
            // Comparing canonical paths rejects names that leave the cache. For example, mediaId
            // "../x" throws an IOException, which is passed on unchecked.
            String base = mediaCacheDir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IOException("Media path outside cache directory: " + file.getPath());
            }
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw rethrow(e);
        }
        return file.getAbsolutePath();
    }

    /**
     * Overwrites the photo stored for that user; write errors are passed on unchecked.
     */
    public void savePeerPhoto(byte[] jpeg, String userId) {
        File f = new File(peersDir, peerAvatarFile(userId));
        try {
            Files.write(f.toPath(), jpeg);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Empty files count as absent.
     */
    public String peerPhotoPath(String userId) {
        File f = new File(peersDir, peerAvatarFile(userId));
        return f.isFile() && f.length() > 0 ? f.getAbsolutePath() : null;
    }

    /**
     * Keeps only letters, digits, '_' and '-', up to 80 characters; for example, "ble:AB.12" gives
     * "bleAB12.jpg". An id with none of these characters maps to "x.jpg".
     */
    private static String peerAvatarFile(String userId) {
        String safe = take(userId.replaceAll("[^a-zA-Z0-9_-]", ""), 80);
        return (safe.isBlank() ? "x" : safe) + ".jpg";
    }

    /** Rewrites friends and stored conversations onto their normalized peer ids. */
    public void reconcilePeers() {
        // The known set holds only ids that normalize; matchKnown below picks from these for ids
        // that do not.
        Set<String> known = new LinkedHashSet<>();
        for (String peerId : allPeerIds()) {
            String n = ContactNormalizer.normalize(peerId);
            if (n != null) known.add(n);
        }
        List<NearFriend> friends = new ArrayList<>(loadFriends());
        List<NearFriend> deduped = new ArrayList<>();
        for (NearFriend f : friends) {
            String canon = ContactNormalizer.normalize(f.userId);
            if (canon == null) canon = ContactNormalizer.matchKnown(f.userId, known);
            // A friend whose id changes has its conversation moved first, and its new id is added
            // to known so later friends can match it.
            if (canon != null && !canon.equals(f.userId)) {
                mergeConversation(f.userId, canon);
                deduped.add(NearFriend.copy(f, canon, null, null, null, null, null, 126));
                known.add(canon);
            } else if (canon != null) {
                deduped.add(NearFriend.copy(f, canon, null, null, null, null, null, 126));
            } else {
                deduped.add(f);
            }
        }
        LinkedHashMap<String, NearFriend> byId = new LinkedHashMap<>();
        // Friends with the same id collapse to one: the later entry's value wins, but it keeps the
        // first entry's position.
        for (NearFriend f : deduped) byId.put(f.userId, f);
        saveFriends(new ArrayList<>(byId.values()));
        // Known ids are collected again because the merges above have renamed files.
        Set<String> knownAfter = new LinkedHashSet<>();
        for (String peerId : allPeerIds()) {
            String n = ContactNormalizer.normalize(peerId);
            if (n != null) knownAfter.add(n);
        }
        // Moves any remaining non-group conversation files, including those of non-friends, onto
        // their canonical ids.
        for (String peerId : allPeerIds()) {
            if (peerId.startsWith("group:")) continue;
            String canon = ContactNormalizer.normalize(peerId);
            if (canon == null) canon = ContactNormalizer.matchKnown(peerId, knownAfter);
            if (canon != null && !canon.equals(peerId)) {
                mergeConversation(peerId, canon);
            }
        }
    }

    // Other names under which callers use the members above.
    public static boolean sameId(String a, String b) { return sameIdentity(a, b); }
    public static boolean sameUser(String a, String b) { return sameIdentity(a, b); }
    public static boolean isSameUser(String a, String b) { return sameIdentity(a, b); }
    public static boolean isSamePeer(String a, String b) { return sameIdentity(a, b); }
    public List<NearMessage> loadConversation(String peerId) { return conversationMessages(peerId); }
    public void storeIncomingMessage(NearMessage msg) { storeIncoming(msg); }
    public String saveMediaFile(byte[] bytes, String mediaId, String extension) { return saveMediaCache(bytes, mediaId, extension); }
    public String getBaseUrl() { return getNearApiUrl(); }
    public NearProfile selfIdentity() { return loadProfile(); }
    public String resolvePeerAddress(String raw) { return canonicalPeerId(raw); }
    public void markInTransit(String peerId, String messageId) { markViaMesh(peerId, messageId); }

    /** Throws {@code thrown} unchanged, checked or not. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so checked exceptions pass without
        // being declared. Returning RuntimeException lets callers write "throw rethrow(e)", which
        // tells the compiler the path ends there.
        throw (T) thrown;
    }
}
