package app.chat;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.nordevex.baobab.NearActivity;

import java.util.List;

import kotlin.jvm.internal.Ref;

/**
 * A Runnable with two captured values, a and b; kind picks what run() does with them. Every kind
 * except 24 runs on the UI thread.
 */
public final class PairRunnable implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public PairRunnable(Object a, int kind, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        Object a = this.a;
        Object b = this.b;
        switch (this.kind) {
            // Cached game packs were counted in the background (only a count above 0 gets here).
            case 11: {
                BrowserActivity activity = (BrowserActivity) a;
                int count = ((Ref.IntRef) b).element;
                Toast.makeText(activity, count + " pack(s) de jeux disponible(s) hors ligne", Toast.LENGTH_SHORT).show();
                return;
            }
            // Result of a settings push.
            case 12: {
                BrowserActivity host = (BrowserActivity) a;
                OpResult result = (OpResult) b;
                Toast.makeText(host, result.message, Toast.LENGTH_LONG).show();
                return;
            }
            // Result of a settings pull: on success the search settings and bookmarks are
            // replaced by the pulled ones, saved, and the page is drawn again.
            case 13: {
                BrowserActivity host = (BrowserActivity) a;
                PullResponse pull = (PullResponse) b;
                if (pull.ok) {
                    host.searchEngineId = pull.searchEngineId;
                    host.httpsOnly = pull.httpsOnly;
                    host.blockTrackers = pull.blockTrackers;
                    host.bookmarks.clear();
                    for (BookmarkDto bookmark : pull.bookmarks) {
                        host.bookmarks.add(new BookmarkDto(bookmark.id, bookmark.title, bookmark.url));
                    }
                    host.saveSearchSettings();
                    host.saveBookmarks();
                    host.renderCurrentPage();
                }
                Toast.makeText(host, pull.message, Toast.LENGTH_LONG).show();
                return;
            }
            // Photos of a peer's gallery were saved (the status line already names the peer): the
            // Near hub is drawn again.
            case 14: {
                BrowserActivity host = (BrowserActivity) a;
                BrowserActivity.refreshNearHub(host);
                return;
            }
            // A fast pull ended without opening a chat: the next pull may start, and the hub is
            // refreshed when the pull brought something.
            case 15: {
                NearActivity activity = (NearActivity) a;
                CloudResult pull = (CloudResult) b;
                activity.fastPullBusy = false;
                if (pull.count > 0) {
                    activity.renderNearHub();
                }
                activity.scheduleFastPull();
                return;
            }
            // Kind 16 is the NearActivity twin of kind 14.
            case 16: {
                NearActivity activity = (NearActivity) a;
                activity.scheduleNearHubRefresh();
                return;
            }
            // 2 s after a direct mesh send: if no ack removed the pending entry, resend once or
            // give up (retryPendingSend decides).
            case 20: {
                Mesh mesh = (Mesh) a;
                NearMessage message = (NearMessage) b;
                mesh.retryPendingSend(message.id);
                return;
            }
            // The composer was rebuilt: focus it, cursor at the end, keyboard shown.
            case 21: {
                EditText input = (EditText) a;
                ChatActivity chat = (ChatActivity) b;
                input.requestFocus();
                input.setSelection(input.getText().length());
                InputMethodManager imm = (InputMethodManager) chat.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            }
            // The stories of the friends were fetched: they are kept for the hub's story card,
            // which is drawn again when the hub is showing.
            case 23: {
                List stories = (List) a;
                ChatActivity chat = (ChatActivity) b;
                ChatActivity.cachedGroups = stories;
                if (ChatActivity.currentPeerId == null && ChatActivity.pendingProfileId == null) {
                    chat.onRefresh.invoke();
                }
                return;
            }
            // On a worker thread: ask for a Tara checkout for this QR item, then hand the session
            // (null when none could be made) to the UI thread.
            case 24: {
                HubBuilder hub = (HubBuilder) a;
                String qrId = (String) b;
                TaraPaySession session = hub.store.createCheckout(hub.activity, qrId);
                if (session == null) {
                    HubBuilder.message = hub.store.lastMessage;
                }
                hub.activity.runOnUiThread(new SessionTask(session, hub));
                return;
            }
            // Result of a payment check: the message always replaces the old one, and the
            // receipt only when a new one came. A paid result clears the pending payment and is
            // shown in a toast. The hub is drawn again in every case.
            default: {
                QrPayResult pay = (QrPayResult) a;
                HubBuilder hub = (HubBuilder) b;
                HubBuilder.message = pay.message;
                if (pay.receipt != null) {
                    HubBuilder.receipt = pay.receipt;
                }
                if (pay.ok && "paid".equals(pay.status)) {
                    HubBuilder.pendingPayment = null;
                    hub.showToast(pay.message);
                }
                hub.onRefresh.invoke();
                return;
            }
        }
    }
}
