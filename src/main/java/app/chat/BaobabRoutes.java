package app.chat;

import java.util.LinkedHashMap;
import java.util.List;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class BaobabRoutes {

    public static final List<AppEntry> apps;

    /**
     * Insertion order is kept, so iteration yields duckduckgo, google, then bing. Each value is a
     * Pair of display name and the prefix that a query is appended to.
     */
    public static final LinkedHashMap searchEngines;

    static {
        List<AppEntry> listAsList = CollectionsKt.listOf(new AppEntry[]{
                new AppEntry("afro-email", "Nimbus Mail", "Messagerie pro souveraine", "https://nimbus.example/mailbox"),
                new AppEntry("mail", "Messagerie", "Boîte Nimbus Mail", "https://nimbus.example/mailbox"),
                new AppEntry("campaigns", "Campagnes", "Nimbus Outreach", "https://nimbus.example/campaigns"),
                new AppEntry("near", "Baobab Near", "Chat proche (BT) + amis + distant", "baobab://near"),
                new AppEntry("qr", "QR Baobab", "Logo, couleurs & export PNG", "baobab://qr"),
                new AppEntry("music", "Musique", "Playlists liées à un dossier local", "baobab://music"),
                new AppEntry("tara", "Tara Money", "Paiements WhatsApp, Dikalo, Orange & MTN", "https://taramoney.com"),
                new AppEntry("jeux", "Jeux", "Acme Games — hors ligne", "baobab://jeux"),
                new AppEntry("nordevex", "ACMESOFT", "Ingénierie & produits", "https://acmesoft.example"),
                new AppEntry("dikalo", "Dikalo", "Messages et communautés", "https://dklo.co"),
                new AppEntry("updates", "Desktop", "macOS & Windows", "https://updates.acmesoft.example/")
        });
        apps = listAsList;
        Pair[] pairs = new Pair[3];
        pairs[0] = new Pair("duckduckgo", new Pair("DuckDuckGo", "https://duckduckgo.com/?q="));
        pairs[1] = new Pair("google", new Pair("Google", "https://www.google.com/search?q="));
        pairs[2] = new Pair("bing", new Pair("Bing", "https://www.bing.com/search?q="));
        // mapCapacity(3) sizes the map so the three entries fit without a resize.
        LinkedHashMap map = new LinkedHashMap<>(MapsKt.mapCapacity(3));
        for (int i = 0; i < 3; i++) {
            Pair pair = pairs[i];
            map.put(pair.getFirst(), pair.getSecond());
        }
        searchEngines = map;
    }

    public static String normalizeUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        if (StringsKt.startsWith(url, "baobab://settings", false)) {
            return "baobab://settings";
        }
        if (StringsKt.startsWith(url, "baobab://library", false)) {
            return "baobab://library";
        }
        if (StringsKt.startsWith(url, "baobab://jeux", false) || StringsKt.startsWith(url, "baobab://games", false)) {
            return "baobab://jeux";
        }
        if (StringsKt.startsWith(url, "baobab://near", false)) {
            return "baobab://near";
        }
        if (StringsKt.startsWith(url, "baobab://qr", false)) {
            return "baobab://qr";
        }
        if (StringsKt.startsWith(url, "baobab://music", false)) {
            return "baobab://music";
        }
        // Known pages and non-internal URLs pass through unchanged
        if (InternalPages.isSupported(url) || !StringsKt.startsWith(url, "baobab://", false)) {
            return url;
        }
        return "baobab://newtab";
    }

    public static boolean isBaobabUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        return StringsKt.startsWith(url, "baobab://", false);
    }
}
