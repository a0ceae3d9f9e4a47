/*
 * Runnable that hands its NearBackgroundService to one of two static calls chosen by kind: 0 runs
 * endWindowTask, and any other value runs runWindowTask.
 */
package app.chat;

import com.nordevex.baobab.NearBackgroundService;

public final class ServiceTask implements Runnable {
    public final int kind;
    public final NearBackgroundService service;

    public ServiceTask(final NearBackgroundService service, final int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                NearBackgroundService.endWindowTask(this.service);
                break;
            }
            default: {
                NearBackgroundService.runWindowTask(this.service);
                break;
            }
        }
    }
}
