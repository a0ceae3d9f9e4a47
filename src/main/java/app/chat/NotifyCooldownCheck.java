/*
 * A one-argument predicate over a notification key that reports whether the service's cooldown for
 * that key has passed.
 */
package app.chat;

import com.nordevex.baobab.NearBackgroundService;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NotifyCooldownCheck extends Lambda implements Function1 {
    public final NearBackgroundService service;
    public final long now;

    public NotifyCooldownCheck(NearBackgroundService nearBackgroundService, long now) {
        super(1);
        this.service = nearBackgroundService;
        this.now = now;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object rawKey) {
        String key = (String) rawKey;
        NearBackgroundService nearBackgroundService = this.service;
        Long lastNotified = (Long) nearBackgroundService.lastNotifiedAt.get(key);
        // A key never notified counts as last notified at 0. Example: now 10000, last 4000,
        // intervalMs 5000 gives 6000 >= 5000, which is true.
        return Boolean.valueOf(this.now - (lastNotified != null ? lastNotified : Long.valueOf(0L)).longValue() >= nearBackgroundService.intervalMs);
    }
}
