package app.chat;

import java.util.LinkedHashMap;
import java.util.List;
import u3.m_2;
import z2.c_2;
import z2.f_2;
import z2.i_2;

public abstract class BaobabRoutes {

    public static final List<AppEntry> apps;

    public static final LinkedHashMap searchEngines;

    static {
        // "afro-email" and "mail" share one target URL under different ids.
        List<AppEntry> listAsList = f_2.B(new AppEntry[]{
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
        c_2[] pairs = new c_2[3];
        pairs[0] = new c_2("duckduckgo", new c_2("DuckDuckGo", "https://duckduckgo.com/?q="));
        pairs[1] = new c_2("google", new c_2("Google", "https://www.google.com/search?q="));
        pairs[2] = new c_2("bing", new c_2("Bing", "https://www.bing.com/search?q="));
        // LinkedHashMap keeps insertion order, so engines iterate as duckduckgo, google, bing.
        // Each value holds the display name and the query URL prefix.
        LinkedHashMap map = new LinkedHashMap<>(i_2.Z(3));
        // The bound 3 must match the size of pairs.
        for (int i = 0; i < 3; i++) {
            c_2 pair = pairs[i];
            map.put(pair.g, pair.h);
        }
        searchEngines = map;
    }

    public static String normalizeUrl(String str) {
        i_2.m(str, "url");
        if (m_2.m1(str, "baobab://settings", false)) {
            return "baobab://settings";
        }
        if (m_2.m1(str, "baobab://library", false)) {
            return "baobab://library";
        }
        if (m_2.m1(str, "baobab://jeux", false) || m_2.m1(str, "baobab://games", false)) {
            return "baobab://jeux";
        }
        if (m_2.m1(str, "baobab://near", false)) {
            return "baobab://near";
        }
        if (m_2.m1(str, "baobab://qr", false)) {
            return "baobab://qr";
        }
        if (m_2.m1(str, "baobab://music", false)) {
            return "baobab://music";
        }
        // Known pages and non-internal URLs pass through unchanged
        if (InternalPages.isSupported(str) || !m_2.m1(str, "baobab://", false)) {
            return str;
        }
        return "baobab://newtab";
    }

    /**
     * This is the same test that normalizeUrl applies last.
     */
    public static boolean isBaobabUrl(String str) {
        i_2.m(str, "url");
        return m_2.m1(str, "baobab://", false);
    }
}
