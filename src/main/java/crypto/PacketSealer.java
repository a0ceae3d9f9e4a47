package crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import app.chat.ContactNormalizer;

/**
 * End-to-end sealing of Near packets (mesh and BLE). Each device keeps an EC P-256 key pair in
 * the prefs "baobab_near_crypto"; a peer's public key (from its hello) is kept there under
 * "peer_pub_<normalized id>", where NearStore.peerPublicKey reads it. A packet for a peer whose
 * key is known is sealed: a fresh EC key agreed with the peer's key gives an AES-256-GCM key, and
 * the packet travels as {"t":"sealed", from, to, epk, iv, ct}. Without a key it travels as is.
 */
public final class PacketSealer {
    private static final String PREFS = "baobab_near_crypto";
    private static final String CURVE = "secp256r1";

    private PacketSealer() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] unb64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    private static String peerKeyName(String userId) {
        String normalized = ContactNormalizer.normalize(userId);
        return "peer_pub_" + (normalized != null ? normalized : userId);
    }

    /** Creates this device's key pair once. */
    public static synchronized void ensureKeys(Context ctx) {
        SharedPreferences p = prefs(ctx);
        if (p.getString("own_pub", null) != null && p.getString("own_priv", null) != null) return;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(CURVE), new SecureRandom());
            KeyPair pair = generator.generateKeyPair();
            p.edit()
                    .putString("own_pub", b64(pair.getPublic().getEncoded()))
                    .putString("own_priv", b64(pair.getPrivate().getEncoded()))
                    .commit();
        } catch (Exception e) {
            throw new IllegalStateException("Near keys", e);
        }
    }

    /** This device's public key, Base64 of its X.509 form, as the hello carries it. */
    public static String publicKey(Context ctx) {
        ensureKeys(ctx);
        return prefs(ctx).getString("own_pub", null);
    }

    /** Keeps a peer's public key; a hello without one forgets it, an unreadable one is ignored. */
    public static void storePublicKey(Context ctx, String userId, String publicKeyB64) {
        if (userId == null || userId.trim().isEmpty()) return;
        if (publicKeyB64 == null || publicKeyB64.trim().isEmpty()) {
            prefs(ctx).edit().remove(peerKeyName(userId.trim())).apply();
            return;
        }
        try {
            decodePublic(publicKeyB64.trim());
        } catch (Exception e) {
            return;
        }
        prefs(ctx).edit().putString(peerKeyName(userId.trim()), publicKeyB64.trim()).apply();
    }

    private static PublicKey decodePublic(String b64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unb64(b64)));
    }

    private static PrivateKey ownPrivate(Context ctx) throws Exception {
        ensureKeys(ctx);
        String priv = prefs(ctx).getString("own_priv", null);
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(unb64(priv)));
    }

    // The agreed secret, hashed with the ephemeral key, is the AES key.
    private static SecretKeySpec agree(PrivateKey mine, PublicKey theirs, byte[] ephemeralPublic) throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(mine);
        agreement.doPhase(theirs, true);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(agreement.generateSecret());
        sha.update(ephemeralPublic);
        return new SecretKeySpec(sha.digest(), "AES");
    }

    private static byte[] header(String from, String to) {
        return ("near-sealed|" + from + "|" + to).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The packet sealed for the recipient when its key is known, else the packet itself; null
     * only when sealing failed.
     */
    public static JSONObject wrap(Context ctx, String recipientId, String fromUserId, JSONObject packet) {
        if (packet == null) return null;
        String peerKey = null;
        if (recipientId != null && !recipientId.trim().isEmpty()) {
            String stored = prefs(ctx).getString(peerKeyName(recipientId.trim()), null);
            if (stored != null && !stored.trim().isEmpty()) peerKey = stored;
        }
        if (peerKey == null) return packet;
        try {
            String from = fromUserId != null ? fromUserId : "";
            String to = recipientId.trim();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec(CURVE), new SecureRandom());
            KeyPair ephemeral = generator.generateKeyPair();
            byte[] epk = ephemeral.getPublic().getEncoded();
            SecretKeySpec key = agree(ephemeral.getPrivate(), decodePublic(peerKey), epk);
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            cipher.updateAAD(header(from, to));
            byte[] ct = cipher.doFinal(packet.toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject()
                    .put("t", "sealed")
                    .put("v", 1)
                    .put("from", from)
                    .put("to", to)
                    .put("epk", b64(epk))
                    .put("iv", b64(iv))
                    .put("ct", b64(ct));
        } catch (Exception e) {
            return null;
        }
    }

    /** The inner packet of a sealed one (null when it cannot be opened); any other packet as is. */
    public static JSONObject decodeIncoming(Context ctx, JSONObject o) {
        if (o == null) return null;
        if (!"sealed".equals(o.optString("t"))) return o;
        try {
            byte[] epk = unb64(o.getString("epk"));
            SecretKeySpec key = agree(ownPrivate(ctx), decodePublic(o.getString("epk")), epk);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, unb64(o.getString("iv"))));
            cipher.updateAAD(header(o.optString("from"), o.optString("to")));
            byte[] plain = cipher.doFinal(unb64(o.getString("ct")));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
