/*
 * Runs one hub menu action chosen by actionId, as a zero-argument function. invoke answers ids 13,
 * 14 and 15 with the nearby-radar state: the active flag, the peer list and the status text. Every
 * other id goes to runAction, which navigates, opens pickers, redraws hub pages, starts or stops
 * the nearby scan, or opens an external page. runAction has no case for 13 to 15, so those ids
 * reach its default page only when it is called directly.
 */
package app.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.ArrayList;

// Actions du menu du hub ; actionId choisit l'action.
public final class HubMenuAction extends Lambda implements Function0 {
    /**
     * Ids without a case in runAction open the default external page.
     */
    public final int actionId;
    public final BrowserActivity hub;

    public HubMenuAction(BrowserActivity activity, int actionId) {
        // Arity 0 matches Function0.
        super(0);
        this.actionId = actionId;
        this.hub = activity;
    }

    public final void runAction() {
        int actionId = this.actionId;
        BrowserActivity activity = this.hub;
        switch (actionId) {
            case 0: {
                // Mail pages are built from MailApi's base address for this activity.
                activity.navigate(MailApi.baseUrl(activity) + "/mailbox", true);
                return;
            }
            case 1: {
                String url = MailApi.buildComposeUrl(activity, null, null, null, null);
                activity.navigate(url, true);
                return;
            }
            case 2: {
                activity.navigate(MailApi.baseUrl(activity) + "/login", true);
                return;
            }
            case 3: {
                activity.renderNearHub();
                return;
            }
            case 4: {
                activity.navigate("https://vendor.example/jeux", true);
                return;
            }
            case 5:
                activity.pickMediaLauncher.launch(null);
                return;
            case 6: {
                // The music store's change: the hub is redrawn only while it is the current page.
                Tab tab = (Tab) CollectionsKt.getOrNull(activity.tabs, activity.currentTab);
                if (tab != null && StringsKt.startsWith(tab.url, "baobab://music", false)) {
                    activity.renderMusicHub();
                }
                return;
            }
            case 7: {
                activity.renderNearHub();
                return;
            }
            case 8:
                activity.pickFileLauncher.launch("image/*");
                return;
            case 9:
                activity.pickFolderLauncher.launch("image/*");
                return;
            case 10:
                activity.pickImageLauncher.launch(new String[]{"image/*", "video/*", "audio/*"});
                return;
            case 11: {
                activity.getClass();
                ArrayList permissions = new ArrayList();
                // From API 31, scanning needs the three Bluetooth runtime permissions.
                if (Build.VERSION.SDK_INT >= 31) {
                    permissions.add("android.permission.BLUETOOTH_SCAN");
                    permissions.add("android.permission.BLUETOOTH_ADVERTISE");
                    permissions.add("android.permission.BLUETOOTH_CONNECT");
                }
                // From API 33, nearby Wi-Fi has its own permission; older versions ask for fine
                // location instead.
                if (Build.VERSION.SDK_INT >= 33) {
                    permissions.add("android.permission.NEARBY_WIFI_DEVICES");
                } else {
                    permissions.add("android.permission.ACCESS_FINE_LOCATION");
                }
                ArrayList missing = new ArrayList();
                for (Object permission : permissions) {
                    // 0 is PackageManager.PERMISSION_GRANTED, so only permissions not yet granted
                    // are collected.
                    if (ContextCompat.checkSelfPermission(activity, (String) permission) != 0) {
                        missing.add(permission);
                    }
                }
                // The scan starts only when nothing is missing. Otherwise the missing permissions
                // are requested and this call starts no scan.
                if (missing.isEmpty()) {
                    activity.startNearScan();
                    return;
                } else {
                    // The launcher takes a String array, so the list is copied into one.
                    Object[] request = missing.toArray(new String[0]);
                    activity.requestAudioLauncher.launch((String[]) request);
                    return;
                }
            }
            case 12:
                // Clears the active flag first, stops mesh discovery and BLE scanning only where
                // they exist, then empties peers and sets the status before the redraw.
                activity.nearActive = false;
                Mesh mesh = activity.nearMesh;
                if (mesh != null) {
                    mesh.stopDiscovery();
                }
                Ble ble = activity.nearBle;
                if (ble != null) {
                    ble.stopScanning();
                }
                activity.nearPeers = CollectionsKt.emptyList();
                activity.nearStatus = "Joignable actif — radar arrêté";
                activity.renderNearHub();
                return;
            case 16:
                activity.pickAudioLauncher.launch("image/*");
                return;
            case 17: {
                activity.renderQrHub();
                return;
            }
            case 18:
                activity.startActivity(
                        new Intent("android.intent.action.VIEW", Uri.parse("https://updates.vendor.example/privacy-baobab.html")));
                return;
            case 19:
                activity.startActivity(new Intent("android.intent.action.VIEW",
                        Uri.parse("https://updates.vendor.example/delete-account-baobab.html")));
                return;
            case 20: {
                activity.showClearDataDialog();
                return;
            }
            case 21: {
                activity.navigate("baobab://jeux", true);
                return;
            }
            case 22: {
                activity.navigate("baobab://near", true);
                return;
            }
            default:
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://updates.vendor.example/")));
                return;
        }
    }

    @Override
    public final Object invoke() {
        // Ids 13 to 15 only read state and return it. Every other id runs its action and returns
        // Unit.
        Unit unit = Unit.INSTANCE;
        int actionId = this.actionId;
        BrowserActivity activity = this.hub;
        switch (actionId) {
            case 13:
                return Boolean.valueOf(activity.nearActive);
            case 14:
                return activity.nearPeers;
            case 15:
                return activity.nearStatus;
            default:
                runAction();
                return unit;
        }
    }
}
