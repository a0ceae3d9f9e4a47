/*
 * Adapts a Kotlin one-argument function to the Play services OnSuccessListener, so a task's
 * success value is handed straight to that function; the stored kind picks a switch branch, but
 * the branches do identical work.
 */
package app.chat;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CallbackAdapter implements OnSuccessListener {
    public final int kind;
    public final Function1 function;

    /**
     * Both kind values forward the argument unchanged, so kind changes nothing in onSuccess().
     */
    public CallbackAdapter(Function1 function, int kind) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (kind) {
            case 0: {
                Function1 callback = function;
                // The null check runs on each success, not at construction, so a null function
                // only throws once a result arrives.
                Intrinsics.checkNotNullParameter(callback, "$tmp0");
                callback.invoke(result);
                break;
            }
            default: {
                Function1 callback = function;
                Intrinsics.checkNotNullParameter(callback, "$tmp0");
                callback.invoke(result);
                break;
            }
        }
    }

}
