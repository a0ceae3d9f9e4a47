/*
 * When run, stores its list in one static field of ChatActivity: mode 0 writes cachedGroups, and
 * any other mode writes groups.
 */
package app.chat;

import java.util.List;

public final class ListAssignRunnable implements Runnable {
    public final int mode;
    public final List list;

    public ListAssignRunnable(List list, int i) {
        this.mode = i;
        this.list = list;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        List list = this.list;
        switch (i) {
            case 0:
                ChatActivity.cachedGroups = list;
                return;
            default:
                ChatActivity.groups = list;
                return;
        }
    }
}
