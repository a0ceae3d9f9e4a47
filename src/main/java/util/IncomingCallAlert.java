package util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

/**
 * The ringing of an incoming call: NotificationHelper.showIncomingCall starts it, and every path that
 * answers, refuses or ends the call stops it with dismissIncomingAlert.
 */
public final class IncomingCallAlert {

    private static Ringtone ringtone;
    private static Vibrator vibrator;

    private IncomingCallAlert() {
    }

    /** Rings and vibrates until dismissIncomingAlert; a second call while ringing does nothing. */
    public static synchronized void startIncomingAlert(Context context) {
        if (context == null || ringtone != null || vibrator != null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone r = uri != null ? RingtoneManager.getRingtone(app, uri) : null;
            if (r != null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    r.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build());
                }
                r.play();
                ringtone = r;
            }
        } catch (Exception ignored) {
        }
        try {
            Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(new long[]{0L, 800L, 1200L}, 0);
                vibrator = v;
            }
        } catch (Exception ignored) {
        }
    }

    /** Stops the ringing and the vibration; the context may be null (nothing else needs it). */
    public static synchronized void dismissIncomingAlert(Context context) {
        Ringtone r = ringtone;
        ringtone = null;
        if (r != null) {
            try {
                r.stop();
            } catch (Exception ignored) {
            }
        }
        Vibrator v = vibrator;
        vibrator = null;
        if (v != null) {
            try {
                v.cancel();
            } catch (Exception ignored) {
            }
        }
    }
}
