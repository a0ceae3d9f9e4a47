package w;

import android.content.Context;
import androidx.core.app.NotificationManagerCompat;

/** Cancels one of the app's notifications by id. */
public final class h0_2 {
    private final Context context;

    public h0_2(Context context) {
        this.context = context;
    }

    public void a(int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }
}
