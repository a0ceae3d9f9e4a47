/*
 * Static catalogue of internet radio streams, plus a check that recognises one reserved station
 * id. Each entry is built from an id, a display name, a place label and a stream address, and the
 * list is built once when the class loads, keeping the order written.
 */
package app.chat;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Declared abstract and holds only static members, so it is used through the class rather than
 * through an instance.
 */
public abstract class RadioStations {

    /**
     * The only id isCmRadio accepts; the comparison is exact string equality, so differences in
     * case or whitespace do not match.
     */
    private static final String CM_RADIO_ID = "radio-cm";

    /**
     * Arguments per entry are id, display name, place label (a city or the country) and stream
     * address; addresses are kept exactly as written, including trailing ";" forms.
     */
    public static final List<RadioStation> stations = CollectionsKt.listOf(new RadioStation[]{new RadioStation("crtv-poste-national", "CRTV Poste National", "Yaoundé", "https://10gb1.acangroup.org:8000/postenational"), new RadioStation("crtv-suellaba", "CRTV Suellaba FM", "Cameroun", "https://10gb1.acangroup.org:8000/suellaba-fm"), new RadioStation("equinoxe", "Équinoxe 93 FM", "Douala", "https://s6.citrus3.com/stream/radioequinoxe"), new RadioStation("onair-237", "237ONAIR", "Yaoundé", "https://radio.237onair.com/listen/237onair/radio.mp3"), new RadioStation("globe360", "Globe 360 Radio", "Douala", "http://139.84.240.171:8000/globe360"), new RadioStation("easy-kribi", "Easy Radio Kribi", "Kribi", "https://ecmanager2.pro-fhi.net:1580/;"), new RadioStation("roots", "Roots Radio", "Cameroun", "https://ecmanager2.pro-fhi.net:1515/stream"), new RadioStation("rush-fm", "Rush FM", "Bamenda", "https://stream.zeno.fm/8ggdk1wbtc9uv"), new RadioStation("ict-university", "ICT University Radio", "Yaoundé", "https://icturadio.radioca.st/;"), new RadioStation("mmuock", "Mmuock Community Radio", "Cameroun", "https://a7.asurahosting.com/listen/mmuock_community_radio_/radio.mp3"), new RadioStation("brightstar", "Brightstar Studios", "Cameroun", "https://s17.ssl-stream.com/proxy/brightstar?mp=/stream"), new RadioStation("gn-radio", "GN Radio Cameroon", "Cameroun", "https://a11.asurahosting.com:7360/cameroon.mp3"), new RadioStation("hero", "Hero Radio", "Cameroun", "https://a2.asurahosting.com:6790/cameroon.mp3"), new RadioStation("gods-love-line", "God's Love Line", "Cameroun", "https://listen.radioking.com/radio/246430/stream/290635"), new RadioStation("go-music", "GO MUSIC MEDIA", "Cameroun", "https://listen.radioking.com/radio/547376/stream/606551"), new RadioStation("lpa", "LPA Webradio", "Cameroun", "https://listen.radioking.com/radio/820431/stream/889416"), new RadioStation("hausafulani", "Hausafulani Radio", "Cameroun", "https://listen.radioking.com/radio/876181/stream/946306"), new RadioStation("ryf", "RYF Radio", "Cameroun", "https://listen.radioking.com/radio/445556/stream/500072"), new RadioStation("rvc-koume", "Radio Voice of the Cross", "Koumé", "https://listen.radioking.com/radio/232150/stream/275935"), new RadioStation("volum3", "Volum'3", "Cameroun", "https://listen.radioking.com/radio/651205/stream/714685"), new RadioStation("balla", "Balla Radio", "Cameroun", "http://167.114.11.79:5730/;stream/1")});

    /**
     * Null is rejected with the argument reported under the name id; any other string returns true
     * only when it equals CM_RADIO_ID exactly.
     */
    public static boolean isCmRadio(String stationId) {
        Intrinsics.checkNotNullParameter(stationId, "id");
        return Intrinsics.areEqual(stationId, CM_RADIO_ID);
    }
}
