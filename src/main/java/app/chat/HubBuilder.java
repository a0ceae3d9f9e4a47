/*
 * Draws the QR hub by appending views to container on each render call, and keeps what the user
 * edits in static fields so a redraw through onRefresh rebuilds the screen from them. The text
 * fields write back on every edit, buttons run their tasks through KindClickListener, and render
 * seeds the Tara state from QrStore before drawing the Tara box with renderTara and then the list
 * of saved items.
 */
package app.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

/**
 * The QR hub (baobab://qr) drawn into the browser's hub content: the title and URL fields, the
 * style being edited with its presets and logo size, the logo picker, the saved QRs (select,
 * delete), save and share, and the Tara box (prepare, pay, verify, the pending payment and the
 * last receipt). The hub's state lives in the static fields, so it survives each redraw.
 */
public final class HubBuilder {
    /**
     * The three names refer to one QrHubCompanion instance.
     */
    public static final QrHubCompanion companion = new QrHubCompanion();
    public static final QrHubCompanion Companion = companion;
    public static final QrHubCompanion INSTANCE = companion;

    /** The selected QR item's id, or null when the form creates a new one. */
    public static String selectedId;
    /** The title field's text. */
    public static String statusText = "";
    /** The URL field's text. */
    public static String errorText = "";
    /** The style being edited. */
    public static QrStyle defaults = new QrStyle();
    /** A freshly picked logo, turned into defaults.logoDataUrl on the next draw. */
    public static Bitmap logo;
    /** The Tara session's message. */
    public static String logoPath;
    /** The Tara session being paid. */
    public static TaraPaySession draftState;
    public static QrStyle settings;
    /** The last Tara message. */
    public static String message;
    public static ReceiptRecord receipt;
    public static TaraPending pendingPayment;
    /** The preset last applied, cleared when the style is changed by hand. */
    public static String presetId;

    public final AppCompatActivity activity;
    public final LinearLayout container;
    public final QrStore store;
    public final Function0 onPickLogo;
    public final Function0 onRefresh;

    public HubBuilder(AppCompatActivity activity, LinearLayout container, QrStore store, Function0 onPickLogo, Function0 onRefresh) {
        this.activity = activity;
        this.container = container;
        this.store = store;
        this.onPickLogo = onPickLogo;
        this.onRefresh = onRefresh;
    }

    public void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public void clearSelection() {
        presetId = null;
    }

    /** Opens a link: http(s) in the browser's own tab, any other scheme through the system. */
    public static void openLink(HubBuilder hub, String url) {
        // Null or empty links do nothing; navigable links stay in the browser's tab, and a link no
        // installed app can open shows a toast instead of letting the exception escape.
        if (url == null || url.isEmpty()) return;
        if (hub.activity instanceof BrowserActivity && BrowserActivity.isNavigableUrl(url)) {
            ((BrowserActivity) hub.activity).navigate(url, true);
            return;
        }
        try {
            hub.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            hub.showToast("Aucune application pour ouvrir ce lien");
        }
    }

    private int dp(int v) {
        // Converts dp to pixels by the screen density, truncating, e.g. 220 dp at density 2.75
        // gives 605 px.
        return (int) (v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Appends a text line to the container and returns it so callers can restyle it, as renderTara
     * does for the receipt colour.
     */
    private TextView text(String s, float size) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(size);
        t.setPadding(0, dp(8), 0, dp(4));
        container.addView(t);
        return t;
    }

    private Button button(ViewGroup parent, String label, Function0 action) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        // Each button passes its action to a KindClickListener of kind 9 rather than calling it
        // directly.
        b.setOnClickListener(new KindClickListener(action, 9));
        parent.addView(b);
        return b;
    }

    /**
     * A row is appended to the container when created, so its position is fixed then, before any
     * buttons are added to it.
     */
    private LinearLayout row() {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        container.addView(r);
        return r;
    }

    private static String day(long ms) {
        // Dates show as day/month/year in the device's default time zone.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(new Date(ms));
    }

    public void render() {
        // A newly picked logo is encoded once as a PNG data URL into the edited style and then
        // dropped, so later redraws reuse the string instead of encoding again.
        if (logo != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            logo.compress(Bitmap.CompressFormat.PNG, 100, png);
            defaults.logoDataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            logo = null;
        }
        // Pending payment and receipt come from the store only when the hub holds none, so values
        // set during this session win over stored ones.
        if (pendingPayment == null) {
            pendingPayment = store.pending;
        }
        if (receipt == null) {
            receipt = store.lastReceipt();
        }

        EditText name = new EditText(activity);
        name.setHint("Titre");
        name.setSingleLine(true);
        name.setText(statusText);
        container.addView(name);
        EditText url = new EditText(activity);
        url.setHint("URL (https://…)");
        url.setSingleLine(true);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setText(errorText);
        container.addView(url);
        // One watcher serves both fields and copies both texts on any edit, so the next redraw
        // refills each field with what was typed; it does not itself trigger a redraw.
        TextWatcher typing = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                statusText = name.getText().toString();
                errorText = url.getText().toString();
            }
        };
        name.addTextChangedListener(typing);
        url.addTextChangedListener(typing);

        // The preview shows only when the URL field holds non-blank text; the QR is drawn at 512
        // pixels and scaled into a 220 dp square.
        String payload = errorText.trim();
        if (!payload.isEmpty()) {
            ImageView preview = new ImageView(activity);
            preview.setImageBitmap(QrRenderer.qrBitmap(payload, defaults, 512));
            preview.setAdjustViewBounds(true);
            container.addView(preview, new LinearLayout.LayoutParams(dp(220), dp(220)));
        }

        text("Style", 16f);
        LinearLayout presets = row();
        for (Object o : Presets.all) {
            Preset preset = (Preset) o;
            if (presets.getChildCount() == 3) {
                // Three presets to a row, so each keeps its width on a phone.
                presets = row();
            }
            // The applied preset is marked with a dot; applying one keeps the current logo data
            // URL, records presetId and redraws.
            Button b = button(presets, preset.id.equals(presetId) ? "● " + preset.name : preset.name, () -> {
                defaults = QrStyle.copy(preset.style, defaults.logoDataUrl, 129023);
                presetId = preset.id;
                onRefresh.invoke();
                return null;
            });
            b.setTextSize(12f);
        }
        text("Taille du logo", 14f);
        SeekBar slider = new SeekBar(activity);
        slider.setMax(28);
        // Progress is the logo ratio in hundredths above 0.12, e.g. ratio 0.20 gives 8; with a
        // maximum of 28 the slider spans ratios 0.12 to 0.40.
        slider.setProgress((int) Math.round((defaults.logoSizeRatio - 0.12) * 100));
        slider.setOnSeekBarChangeListener(new SliderChangeListener(this));
        container.addView(slider);
        LinearLayout logoRow = row();
        button(logoRow, "Choisir un logo", new QrSaveTask(name, url, this, 0));
        // Removal is offered only when the style carries a logo.
        if (defaults.logoDataUrl != null) {
            button(logoRow, "Retirer le logo", new ClearStateTask(this, 0));
        }

        LinearLayout actions = row();
        // The same QrSaveTask of kind 1 serves both create and update; only the label depends on
        // whether an item is selected.
        button(actions, selectedId != null ? "Mettre à jour" : "Créer le QR", new QrSaveTask(name, url, this, 1));
        button(actions, "Nouveau", new ClearStateTask(this, 1));
        // Share and pay appear only when selectedId still names an item in the store, so a deleted
        // selection hides them.
        BaobabQrItem selected = selectedId != null ? store.find(selectedId) : null;
        if (selected != null) {
            LinearLayout share = row();
            button(share, "Partager", new ShareAction(this, selected.targetUrl, 0));
            button(share, "Copier le lien", new ShareAction(this, selected.targetUrl, 1));
            button(share, "Payer avec Tara", new TaraTask(this, selected, 0));
        }

        renderTara();

        // Each saved item is a clickable text, marked with a dot when selected, followed by its
        // delete button.
        text("Mes QR (" + store.items.size() + ")", 16f);
        for (BaobabQrItem item : store.items) {
            LinearLayout r = row();
            r.setGravity(android.view.Gravity.CENTER_VERTICAL);
            TextView t = new TextView(activity);
            t.setText((item.id.equals(selectedId) ? "● " : "") + item.title + "\n" + item.targetUrl + "\nValable jusqu'au " + day(item.expiresAt));
            t.setPadding(0, dp(6), dp(8), dp(6));
            t.setOnClickListener(new KindClickListener(new TaraTask(item, this), 9));
            r.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            button(r, "Supprimer", new TaraTask(this, item, 2));
        }
    }

    private void renderTara() {
        text("Paiement Tara", 16f);
        // draftState is read into a local so a matching receipt can clear both before the pay
        // buttons would be drawn.
        TaraPaySession session = draftState;
        if (session != null && receipt != null && receipt.productId.equals(session.productId)) {
            // Paid: the receipt replaces the pay buttons.
            draftState = null;
            session = null;
        }
        if (session != null) {
            text(session.title + " — " + session.amountXaf + " XAF", 14f);
            if (logoPath != null) {
                text(logoPath, 14f);
            }
            LinearLayout pay = row();
            button(pay, "Payer", new VerifyAction(this, session, 0));
            button(pay, "Vérifier", new VerifyAction(this, session, 1));
            LinearLayout channels = row();
            ChannelLinks links = session.links;
            // Only channels with a non-null link get a button; each opens its link through
            // openLink.
            String[][] all = {{"WhatsApp", links.whatsapp}, {"Dikalo", links.dikalo}, {"Web", links.web}, {"SMS", links.sms}};
            for (String[] link : all) {
                if (link[1] != null) {
                    button(channels, link[0], () -> {
                        openLink(this, link[1]);
                        return null;
                    });
                }
            }
        } else if (pendingPayment != null) {
            // With no session but a pending payment, a session is rebuilt from the pending record,
            // with the item's title when the item still exists, so Vérifier can check it.
            TaraPending p = pendingPayment;
            text("Paiement en attente : " + p.amountXaf + " XAF", 14f);
            BaobabQrItem item = store.find(p.qrId);
            TaraPaySession again = new TaraPaySession(p.productId, p.qrId, item != null ? item.title : "", p.amountXaf, "Paiement en attente", "", new ChannelLinks(), true);
            button(row(), "Vérifier", new VerifyAction(this, again, 1));
        }
        // The last Tara message and the receipt are drawn after whichever branch ran, and also
        // when neither did.
        if (message != null) {
            text(message, 14f);
        }
        if (receipt != null) {
            TextView t = text("Reçu " + receipt.receiptId + " — " + receipt.amountXaf + " XAF, payé le " + day(receipt.paidAt) + ", valable jusqu'au " + day(receipt.expiresAt), 14f);
            t.setTextColor(Color.parseColor("#1B3A2B"));
        }
    }
}
