package app.chat;

import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PaymentResultRunnable implements Runnable {

    public final int kind;

    public final QrPayResult result;

    public final BrowserActivity activity;

    public PaymentResultRunnable(QrPayResult qrPayResult, BrowserActivity browserActivity, int kind) {
        this.kind = kind;
        this.result = qrPayResult;
        this.activity = browserActivity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        BrowserActivity browserActivity = this.activity;
        QrPayResult qrPayResult = this.result;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(qrPayResult, "$res");
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                HubBuilder.companion.getClass();
                // A null receipt here replaces any earlier one, unlike the other kind.
                HubBuilder.receipt = qrPayResult.receipt;
                HubBuilder.message = qrPayResult.message;
                Toast.makeText(browserActivity, HubBuilder.message, Toast.LENGTH_LONG).show();
                // tabs.get(currentTab) throws if currentTab is outside the tab list. The match is
                // case-sensitive and can fall anywhere in the url.
                if (StringsKt.contains(((Tab) browserActivity.tabs.get(browserActivity.currentTab)).url, "baobab://qr", false)) {
                    browserActivity.renderQrHub();
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(qrPayResult, "$res");
                Intrinsics.checkNotNullParameter(browserActivity, "this$0");
                HubBuilder.companion.getClass();
                String message = qrPayResult.message;
                HubBuilder.message = message;
                ReceiptRecord receiptRecord = qrPayResult.receipt;
                if (receiptRecord != null) {
                    HubBuilder.receipt = receiptRecord;
                }
                // For example, ok true with status "pending" updates the message but shows no
                // toast and leaves pendingPayment set. The hub is not redrawn either.
                if (qrPayResult.ok && Intrinsics.areEqual(qrPayResult.status, "paid")) {
                    HubBuilder.pendingPayment = null;
                    Toast.makeText(browserActivity, message, Toast.LENGTH_LONG).show();
                    if (StringsKt.contains(((Tab) browserActivity.tabs.get(browserActivity.currentTab)).url, "baobab://qr", false)) {
                        browserActivity.renderQrHub();
                    }
                }
                break;
        }
    }
}
