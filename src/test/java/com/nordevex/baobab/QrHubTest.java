package com.nordevex.baobab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.chat.BaobabQrItem;
import app.chat.BrowserActivity;
import app.chat.HubBuilder;
import app.chat.Preset;
import app.chat.Presets;
import app.chat.QrStyle;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.NearApiServer;
import server.TaraStandIn;

import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.confirmDialog;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.pickPhoto;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR hub, reached from the browser started on baobab://qr. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrHubTest {
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        // These fields are static, so without this reset a selection, logo or pending payment
        // would carry into the next test's hub.
        HubBuilder.selectedId = null;
        HubBuilder.statusText = "";
        HubBuilder.errorText = "";
        HubBuilder.defaults = new QrStyle();
        HubBuilder.logo = null;
        HubBuilder.logoPath = null;
        HubBuilder.draftState = null;
        HubBuilder.settings = null;
        HubBuilder.message = null;
        HubBuilder.receipt = null;
        HubBuilder.pendingPayment = null;
        HubBuilder.presetId = null;
    }

    static BrowserActivity startQr() {
        // A new activity is built on every call, so calling this again re-reads everything the
        // store persisted.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup().get();
        idle();
        go(activity, "baobab://qr");
        return activity;
    }

    /** Types an address in the browser's address bar and presses Go. */
    static void go(BrowserActivity activity, String address) {
        activity.addressBar.setText(address);
        // Sends the Go editor action to the address bar, the same path a keyboard's Go key takes,
        // so the browser loads the address.
        activity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    static void type(BrowserActivity activity, String hint, String value) {
        ((EditText) find(root(activity), hint)).setText(value);
    }

    static void create(BrowserActivity activity, String title, String url) {
        type(activity, "Titre", title);
        type(activity, "URL (https://…)", url);
        click(activity, "Créer le QR");
    }

    /**
     * Returns the first ImageView, depth first, that holds a BitmapDrawable. Views showing other
     * drawable types are skipped.
     */
    static ImageView preview(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = preview(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Bitmap picture(BrowserActivity activity) {
        ImageView view = preview(root(activity));
        assertNotNull("no QR shown", view);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static boolean hasColor(Bitmap bitmap, int rgb) {
        // Samples every second pixel in each direction, a quarter of the bitmap, and compares the
        // RGB exactly while ignoring alpha. A colour present only on unsampled pixels is not
        // detected.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if ((bitmap.getPixel(x, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean near(int color, int rgb) {
        // True when each channel differs by less than 24. For example, 0x2A8030 against 0x2E7D32
        // differs by 4, 3 and 2, so it counts as near, which allows for JPEG colour shifts.
        return Math.abs(((color >> 16) & 0xFF) - ((rgb >> 16) & 0xFF)) < 24
                && Math.abs(((color >> 8) & 0xFF) - ((rgb >> 8) & 0xFF)) < 24
                && Math.abs((color & 0xFF) - (rgb & 0xFF)) < 24;
    }

    static boolean shows(BrowserActivity activity, String part) {
        // Matches a substring of any visible text, for list entries that join several values.
        for (String t : texts(root(activity))) {
            if (t.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createQrChecksUrlAndShowsItInTheChosenStyle() {
        BrowserActivity activity = startQr();
        // Selects the "Encre" style before creating, which sets the colours checked on the bitmap
        // below.
        click(activity, "Encre");
        create(activity, "Boutique Awa", "boutique.example/awa");
        // A link without http or https is refused, and no item is stored.
        assertEquals("URL invalide (http/https requis)", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.qrStore.items.isEmpty());

        create(activity, "Boutique Awa", "https://boutique.example/awa");
        assertEquals("QR créé — valable 1 an", ShadowToast.getTextOfLatestToast());
        BaobabQrItem item = activity.qrStore.items.get(0);
        assertEquals("Boutique Awa", item.title);
        assertEquals(item.id, HubBuilder.selectedId);
        assertTrue(texts(root(activity)).contains("Mes QR (1)"));
        // The selected entry is marked with "●" and shows the title, a newline and the URL.
        assertTrue(shows(activity, "● Boutique Awa\nhttps://boutique.example/awa"));
        assertTrue(find(root(activity), "Mettre à jour") != null);
        Bitmap qr = picture(activity);
        assertTrue(hasColor(qr, 0x0b1220));
        assertTrue(hasColor(qr, 0xf8fafc));

        // An update checks and trims the link as a creation does.
        type(activity, "URL (https://…)", "boutique.example/awa2");
        click(activity, "Mettre à jour");
        assertEquals("URL invalide (http/https requis)", ShadowToast.getTextOfLatestToast());
        // The refused update leaves the stored link unchanged.
        assertEquals("https://boutique.example/awa", item.targetUrl);
        // Surrounding spaces are trimmed before the link is checked and stored.
        type(activity, "URL (https://…)", "  https://boutique.example/awa2 ");
        click(activity, "Mettre à jour");
        assertEquals("QR mis à jour", ShadowToast.getTextOfLatestToast());
        assertEquals("https://boutique.example/awa2", item.targetUrl);
    }

    /** A colour laid on the white page comes out dark enough to read. */
    static boolean dark(int color) {
        // Alpha taken with an unsigned shift, so 0xFF gives 255 and not -1.
        int a = color >>> 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            // Blends each of blue, green and red over white as c·a/255 + 255 − a, and requires it
            // to stay below 0xA0. For example, opaque 0x0b1220 keeps channels 0x20, 0x12 and 0x0b,
            // so it is dark. Black at a = 128 gives 127, which also passes.
            if (((color >> shift) & 0xFF) * a / 255 + 255 - a >= 0xA0) {
                return false;
            }
        }
        return true;
    }

    /** A button laid out whole on the screen at its own width, so it can be tapped. */
    static boolean wholeOnScreen(View button) {
        // Width comes from the last layout. Measuring with no constraints then gives the width the
        // button wants, and the button must have at least that much and lie within the root's
        // horizontal bounds.
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        int width = button.getWidth();
        button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return width >= button.getMeasuredWidth() && at[0] >= 0 && at[0] + width <= button.getRootView().getWidth();
    }

    @Test
    @Config(qualifiers = "w411dp-h900dp")
    public void editStyleLogoAndKeepAfterRestart() throws Exception {
        BrowserActivity activity = startQr();
        create(activity, "Marché", "https://marche.example");
        click(activity, "Nouveau");
        create(activity, "Atelier", "https://atelier.example");
        // The newest item is first in the store's list.
        assertEquals("Atelier", activity.qrStore.items.get(0).title);
        for (String hint : new String[]{"Titre", "URL (https://…)"}) {
            EditText field = (EditText) find(root(activity), hint);
            assertTrue(hint, dark(field.getCurrentTextColor()) && dark(field.getCurrentHintTextColor()));
        }
        // Labels found through textOf give the full text of each list entry: the unselected Marché
        // has no marker, and the selected Atelier has "●".
        for (String label : new String[]{"Style", "Taille du logo", "Paiement Tara", "Mes QR (2)", textOf(activity, "Marché\n"),
                textOf(activity, "● Atelier\n")}) {
            assertTrue(label, dark(((TextView) find(root(activity), label)).getCurrentTextColor()));
        }
        // Each preset button must be fully visible, and clicking it must copy its light colour
        // into the hub defaults.
        for (Object o : Presets.all) {
            Preset preset = (Preset) o;
            assertTrue(preset.name, wholeOnScreen(find(root(activity), preset.name)));
            click(activity, preset.name);
            assertEquals(preset.style.lightColor, HubBuilder.defaults.lightColor);
        }

        // Clicking an entry in the list loads its title and link back into the form fields.
        click(activity, textOf(activity, "Marché\n"));
        assertEquals("Marché", ((EditText) find(root(activity), "Titre")).getText().toString());
        assertEquals("https://marche.example", ((EditText) find(root(activity), "URL (https://…)")).getText().toString());

        Bitmap plain = picture(activity);
        click(activity, "Coucher");
        Bitmap sunset = picture(activity);
        // Switching to the "Coucher" preset must change the rendered bitmap.
        assertFalse(plain.sameAs(sunset));
        assertTrue(hasColor(sunset, 0xfff7ed));

        SeekBar slider = findSlider(root(activity));
        assertNotNull(slider);
        // The change callback and then the stop callback are called, in the order that a finished
        // drag produces; progress 20 is expected to give a logo ratio of 0.32.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 20, true);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        idle();
        assertEquals(0.32, HubBuilder.defaults.logoSizeRatio, 1e-9);

        click(activity, "Choisir un logo");
        pickPhoto(activity, "logo.jpg");
        Bitmap withLogo = picture(activity);
        assertNotNull(HubBuilder.defaults.logoDataUrl);
        // The centre pixel must be close to the picked photo's colour. Nearness is used because
        // the photo went through JPEG compression.
        assertTrue(near(withLogo.getPixel(withLogo.getWidth() / 2, withLogo.getHeight() / 2), 0x2E7D32));

        type(activity, "Titre", "Marché central");
        click(activity, "Mettre à jour");
        assertEquals("QR mis à jour", ShadowToast.getTextOfLatestToast());

        // A fresh activity reads the stored items, so the edited title, style and logo must all
        // have been saved.
        BrowserActivity restarted = startQr();
        BaobabQrItem saved = null;
        for (BaobabQrItem item : restarted.qrStore.items) {
            if (item.title.equals("Marché central")) {
                saved = item;
            }
        }
        assertNotNull(saved);
        assertEquals(2, restarted.qrStore.items.size());
        assertEquals("#fff7ed", saved.style.lightColor);
        assertEquals(0.32, saved.style.logoSizeRatio, 1e-9);
        assertNotNull(saved.style.logoDataUrl);
        assertTrue(shows(restarted, "Marché central\nhttps://marche.example"));
    }

    static String textOf(BrowserActivity activity, String prefix) {
        for (String t : texts(root(activity))) {
            if (t.startsWith(prefix)) {
                return t;
            }
        }
        // Falls back to the prefix itself, so a missing entry makes find fail with its message
        // listing the visible texts.
        return prefix;
    }

    static SeekBar findSlider(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SeekBar found = findSlider(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deleteAsksThenRemovesAndClearsSelection() {
        BrowserActivity activity = startQr();
        create(activity, "Menu du jour", "https://resto.example/menu");
        // Delete first asks for confirmation, naming the item in the dialog.
        click(activity, "Supprimer");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Supprimer « Menu du jour » ?"));
        confirmDialog();
        assertTrue(activity.qrStore.items.isEmpty());
        assertNull(HubBuilder.selectedId);
        assertTrue(texts(root(activity)).contains("Mes QR (0)"));
        // A new activity also finds the list empty, so the removal was persisted.
        assertTrue(startQr().qrStore.items.isEmpty());
    }

    @Test
    public void shareWritesTheImageAndOffersItThroughTheFileProvider() {
        BrowserActivity activity = startQr();
        create(activity, "Carte", "https://carte.example");
        click(activity, "Partager");
        // Sharing starts a chooser that wraps an ACTION_SEND intent for a PNG image.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The image is offered through a content Uri from the app's FileProvider authority,
        // together with a read grant.
        assertEquals(activity.getPackageName() + ".fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared image is written to qr-share/baobab-qr.png in the cache directory, and it
        // must decode as a bitmap.
        File file = new File(new File(activity.getCacheDir(), "qr-share"), "baobab-qr.png");
        assertTrue(file.length() > 0);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(file.getPath()));
    }

    String startTara(BrowserActivity activity) throws Exception {
        server = NearApiServer.start(0);
        TaraStandIn tara = TaraStandIn.of(server);
        // Storing taraApiUrl points the store's payment calls at TaraStandIn on this test's
        // server.
        activity.qrStore.prefs.edit().putString("taraApiUrl", tara.baseUrl()).apply();
        create(activity, "Kiosque", "https://kiosque.example");
        click(activity, "Payer avec Tara");
        assertEquals("Préparation Tara…", ShadowToast.getTextOfLatestToast());
        // The payment is prepared off the main thread, so the test polls until the product line
        // for 1500 XAF appears, then returns the first product id on the server.
        assertTrue(waitFor(() -> shows(activity, "Kiosque — 1500 XAF")));
        return tara.productIds().get(0);
    }

    @Test
    public void payWithTaraStaysPendingUntilPaidThenShowsReceipt() throws Exception {
        BrowserActivity activity = startQr();
        String productId = startTara(activity);
        List<String> shown = texts(root(activity));
        assertTrue(shown.contains("Payez 1500 XAF pour activer ce QR pendant 1 an"));
        for (String link : new String[]{"Payer", "Vérifier", "WhatsApp", "Dikalo", "Web", "SMS"}) {
            assertTrue(link + " in " + shown, shown.contains(link));
        }

        // Checking before payment keeps the pending entry and stores no receipt.
        click(activity, "Vérifier");
        assertEquals("Vérification…", ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> texts(root(activity)).contains("Paiement en attente")));
        assertNotNull(activity.qrStore.pending);
        assertTrue(activity.qrStore.receipts.isEmpty());

        // After the product is marked paid, the next check must show a receipt whose text begins
        // with "rcpt-" and clear the pending entry.
        TaraStandIn.of(server).markPaid(productId);
        click(activity, "Vérifier");
        assertTrue(waitFor(() -> shows(activity, "Reçu rcpt-")));
        assertNull(activity.qrStore.pending);
        assertEquals(productId, activity.qrStore.receipts.get(0).productId);
        // A fresh activity also has no pending payment, so the clearing was persisted.
        assertNull(startQr().qrStore.pending);
    }

    @Test
    public void payOpensThePayPageAndTheReturnUrlConfirms() throws Exception {
        BrowserActivity activity = startQr();
        String productId = startTara(activity);
        click(activity, "Payer");
        // Payer opens the current tab on the Tara pay page for this product.
        assertTrue(activity.tabs.get(activity.currentTab).url.endsWith("/tara/pay/" + productId));

        // A return address carrying the tara parameter triggers a payment check.
        go(activity, "baobab://qr?tara=" + productId);
        // A pending answer only updates the hub's message, shown on its next draw.
        assertTrue(waitFor(() -> "Paiement en attente".equals(HubBuilder.message)));
        go(activity, "baobab://qr");
        assertTrue(texts(root(activity)).contains("Paiement en attente"));
        assertFalse(shows(activity, "Reçu rcpt-"));
        assertNotNull(activity.qrStore.pending);

        TaraStandIn.of(server).markPaid(productId);
        go(activity, "baobab://qr?tara=" + productId);
        assertTrue(waitFor(() -> activity.qrStore.pending == null && shows(activity, "Reçu rcpt-")));
        assertEquals(productId, activity.qrStore.receipts.get(0).productId);
    }

    @Test
    public void backgroundCheckStoresTheReceiptOnceMarkedPaid() throws Exception {
        BrowserActivity activity = startQr();
        String productId = startTara(activity);
        // A reopened hub checks the pending payment on its own. Since nothing is paid yet, the
        // pending entry remains and no receipt is shown.
        BrowserActivity reopened = startQr();
        idle();
        assertNotNull(reopened.qrStore.pending);
        assertFalse(shows(reopened, "Reçu rcpt-"));

        TaraStandIn.of(server).markPaid(productId);
        // Once the product is paid, simply reopening the hub stores the receipt and clears the
        // pending entry.
        BrowserActivity paid = startQr();
        assertTrue(waitFor(() -> paid.qrStore.pending == null && shows(paid, "Reçu rcpt-")));
        assertEquals(productId, paid.qrStore.receipts.get(0).productId);
    }
}
