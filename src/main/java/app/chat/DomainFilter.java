/*
 * Holds two fixed host sets, one of tracker and ad hosts and a second named trustedDomains, and a
 * matcher that tests a host name against either set. A host counts as a match when it, or any
 * parent domain with at least two labels, is listed.
 */
package app.chat;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class DomainFilter {
    public static final Set<String> trackerDomains = SetsKt.setOf(new String[]{"google-analytics.com", "www.google-analytics.com", "ssl.google-analytics.com", "googletagmanager.com", "www.googletagmanager.com", "doubleclick.net", "www.doubleclick.net", "googleadservices.com", "pagead2.googlesyndication.com", "adservice.google.com", "connect.facebook.net", "pixel.facebook.com", "analytics.twitter.com", "static.ads-twitter.com", "ads-twitter.com", "scorecardresearch.com", "sb.scorecardresearch.com", "hotjar.com", "static.hotjar.com", "script.hotjar.com", "clarity.ms", "www.clarity.ms", "mixpanel.com", "api.mixpanel.com", "segment.io", "cdn.segment.com", "api.segment.io", "amplitude.com", "api2.amplitude.com", "sentry.io", "browser.sentry-cdn.com", "fullstory.com", "rs.fullstory.com", "mouseflow.com", "cdn.mouseflow.com", "newrelic.com", "js-agent.newrelic.com", "nr-data.net", "optimizely.com", "cdn.optimizely.com", "quantserve.com", "secure.quantserve.com", "adsymptotic.com", "adsrvr.org", "adnxs.com", "cdn.adnxs.com", "taboola.com", "cdn.taboola.com", "outbrain.com", "widgets.outbrain.com", "criteo.com", "static.criteo.net", "pubmatic.com", "rubiconproject.com", "openx.net", "casalemedia.com", "matomo.cloud", "stats.wp.com", "pixel.wp.com"});
    public static final Set<String> trustedDomains = SetsKt.setOf(new String[]{"portal-one.example", "www.portal-one.example", "portal-two.example", "vendor.example", "www.vendor.example", "updates.vendor.example", "portal-three.example", "www.portal-three.example"});

    // True if the host or one of its parent domains is in the set
    public static boolean matchesDomain(String host, Set<String> set) {
        // Lowercasing with Locale.ROOT keeps the match independent of the device language, so
        // "Example.COM" is looked up as "example.com".
        String lowerCase = host.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (set.contains(lowerCase)) {
            return true;
        }
        List parts = StringsKt.split(lowerCase, new char[]{'.'}, false, 0);
        int size = parts.size() - 1;
        // Tries each suffix made by dropping leading labels while keeping at least two labels. For
        // "a.b.example.com" it checks "b.example.com" and then "example.com".
        for (int i = 1; i < size; i++) {
            if (set.contains(CollectionsKt.joinToString(parts.subList(i, parts.size()), ".", "", "", -1, "...", null))) {
                return true;
            }
        }
        // The last two labels are also checked on their own, which also covers a two-label host. A
        // host with no dot splits into a single part, so it matches only when it is listed
        // exactly.
        if (parts.size() < 2 || !set.contains(CollectionsKt.joinToString(CollectionsKt.takeLast(parts, 2), ".", "", "", -1, "...", null))) {
            return false;
        }
        return true;
    }
}
