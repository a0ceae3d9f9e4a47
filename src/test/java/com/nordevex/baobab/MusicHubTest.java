package com.nordevex.baobab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.chat.BrowserActivity;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static com.nordevex.baobab.NearHubTest.click;
import static com.nordevex.baobab.NearHubTest.find;
import static com.nordevex.baobab.NearHubTest.idle;
import static com.nordevex.baobab.NearHubTest.root;
import static com.nordevex.baobab.NearHubTest.texts;
import static com.nordevex.baobab.NearHubTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music hub's jobs (baobab://music), reached from the started browser activity; the player is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class MusicHubTest {
    /**
     * Ten minutes per track; advancing the looper by TRACK_MS plus one second pushes the current
     * track past its end.
     */
    private static final int TRACK_MS = 600_000;
    /**
     * Stays null unless a test sets it; the provider checks null first, so no source counts as
     * broken by default.
     */
    private File broken;
    private ActivityController<BrowserActivity> controller;

    @Before
    public void setUp() {
        // Every track lasts ten minutes; the broken one fails a moment after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration TRACK_MS with no preparation delay.
            MediaInfo info = new MediaInfo(TRACK_MS, 0);
            if (broken != null && isBroken(source)) {
                // The broken file fails 100 ms into playback, so its error only shows after the
                // looper advances.
                info.scheduleErrorAtOffset(100, 1, -1004);
            }
            return info;
        });
    }

    private boolean isBroken(DataSource source) {
        // The player may be given the file through any of these three DataSource forms: the file
        // Uri with a context, the path, or the Uri's string; a match on any one marks the source
        // broken.
        Uri uri = Uri.fromFile(broken);
        return Arrays.asList(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                DataSource.toDataSource(broken.getPath()), DataSource.toDataSource(uri.toString())).contains(source);
    }

    @After
    public void tearDown() {
        // Null when a test never opened the hub; otherwise the activity is paused, stopped and
        // destroyed before the player state is reset.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Also clears the media info provider set in setUp, so each test installs its own.
        ShadowMediaPlayer.resetStaticState();
    }

    private BrowserActivity openHub() {
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(BrowserActivity.class, new Intent()).setup();
        BrowserActivity activity = controller.get();
        // Startup work posted to the main looper must finish before the address is typed.
        idle();
        // Typed in the address bar (a restarted browser reopens its last page).
        activity.addressBar.setText("baobab://music");
        // The GO action on the address bar triggers navigation as pressing Enter would.
        activity.addressBar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        idle();
        return activity;
    }

    private static File folder(String name, String... files) throws Exception {
        // The folder is created in the cache dir or reused if present; every file gets three
        // placeholder bytes because the provider, not the content, decides duration. Called with
        // no names it returns the existing folder unchanged, which lets a test re-add a folder.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        dir.mkdirs();
        for (String file : files) {
            Files.write(new File(dir, file).toPath(), new byte[]{1, 2, 3});
        }
        return dir;
    }

    /** Adds a folder through the hub's button, answering the folder picker as the system would. */
    private static void addFolder(Activity activity, File dir) {
        click(activity, "＋ Ajouter un dossier");
        ShadowActivity shadow = shadowOf(activity);
        // Takes and removes the pending picker request, so the next addFolder finds its own; a
        // null request fails the test.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertNotNull("no folder picker started", request);
        // Answers the request with RESULT_OK and the folder's file Uri as data, as a system picker
        // would.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        idle();
    }

    /** The card whose first line is title (a playlist or the radios). */
    private static View card(View view, String title) {
        // Depth-first search: a group is checked before its children, and only a group whose first
        // child is a TextView with exactly title matches; null when no card has that title.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (group.getChildCount() > 0 && group.getChildAt(0) instanceof TextView
                    && title.equals(((TextView) group.getChildAt(0)).getText().toString())) {
                return view;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = card(group.getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickIn(Activity activity, String title, String button) {
        View card = card(root(activity), title);
        assertNotNull("no card " + title + " in " + texts(root(activity)), card);
        // The button is searched only inside the card, so the same label in another card, such as
        // each playlist's "⏯ Lecture", is not hit.
        View view = find(card, button);
        assertNotNull("no " + button + " in " + texts(card), view);
        view.performClick();
        idle();
    }

    private static String nowPlaying(BrowserActivity activity) {
        // The first text that starts with "▶ " or "⏸ ", or equals "Aucune lecture", tells playing,
        // paused or idle; null if none is on screen.
        return texts(root(activity)).stream().filter(t -> t.startsWith("▶ ") || t.startsWith("⏸ ") || t.equals("Aucune lecture"))
                .findFirst().orElse(null);
    }

    @Test
    public void pickedFoldersBecomePlaylistsOnceAndSurviveRestart() throws Exception {
        BrowserActivity activity = openHub();
        assertTrue(texts(root(activity)).contains("Aucune playlist : ajoutez un dossier de musique."));
        // pochette.jpg is not counted: the card shows two tracks, Ami before Bebe although Bebe
        // was written first, with extensions dropped.
        addFolder(activity, folder("Makossa", "Bebe.mp3", "Ami.ogg", "pochette.jpg"));
        addFolder(activity, folder("Bikutsi", "Zangalewa.mp3"));
        // Re-adding the same folder must not create a second playlist, checked by counting
        // "Makossa" below.
        addFolder(activity, folder("Makossa"));

        List<String> shown = texts(root(activity));
        assertEquals(shown.toString(), 1, shown.stream().filter("Makossa"::equals).count());
        // Bikutsi, added second, is listed above Makossa.
        assertTrue(shown.toString(), shown.indexOf("Bikutsi") < shown.indexOf("Makossa"));
        assertEquals(Arrays.asList("Makossa", "2 piste(s)", "⏯ Lecture", "⏭ Suivant", "⏹ Stop", "Ami", "Bebe"),
                texts(card(root(activity), "Makossa")));
        // The first activity is destroyed here; openHub then replaces controller, so tearDown
        // destroys the restarted one.
        controller.pause().stop().destroy();

        BrowserActivity restarted = openHub();
        shown = texts(root(restarted));
        // After the restart the playlists come back in the same order, with their tracks.
        assertTrue(shown.toString(), shown.indexOf("Bikutsi") >= 0 && shown.indexOf("Bikutsi") < shown.indexOf("Makossa"));
        assertTrue(shown.contains("Zangalewa"));
    }

    @Test
    public void playPauseNextStopCompletionAndError() throws Exception {
        BrowserActivity activity = openHub();
        addFolder(activity, folder("Makossa", "Ami.mp3", "Bebe.mp3", "Coco.mp3"));
        // broken is set before its folder is added; the provider only checks it when a source is
        // played.
        broken = new File(folder("Raye", "Zut.mp3"), "Zut.mp3");
        addFolder(activity, broken.getParentFile());
        assertEquals("Aucune lecture", nowPlaying(activity));

        // "⏯ Lecture" toggles: the first click plays the first track, the second pauses it, the
        // third resumes the same track.
        clickIn(activity, "Makossa", "⏯ Lecture");
        assertEquals("▶ Ami", nowPlaying(activity));
        assertTrue(activity.musicStore.player.isPlaying());
        assertTrue(texts(card(root(activity), "Makossa")).contains("♪ Ami"));
        clickIn(activity, "Makossa", "⏯ Lecture");
        assertEquals("⏸ Ami", nowPlaying(activity));
        assertFalse(activity.musicStore.player.isPlaying());
        clickIn(activity, "Makossa", "⏯ Lecture");
        assertEquals("▶ Ami", nowPlaying(activity));
        assertTrue(activity.musicStore.player.isPlaying());

        clickIn(activity, "Makossa", "⏭ Suivant");
        assertEquals("▶ Bebe", nowPlaying(activity));
        clickIn(activity, "Makossa", "⏭ Suivant");
        assertEquals("▶ Coco", nowPlaying(activity));
        // Next wraps: from Coco, the last of three tracks, it goes back to Ami.
        clickIn(activity, "Makossa", "⏭ Suivant");
        assertEquals("▶ Ami", nowPlaying(activity));

        // Ami reaches its end and the next track starts on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1000));
        assertEquals("▶ Bebe", nowPlaying(activity));
        assertTrue(activity.musicStore.player.isPlaying());

        // A track that ends while another page shows leaves that page on screen.
        QrHubTest.go(activity, "baobab://qr");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1000));
        assertTrue(texts(root(activity)).contains("Créer le QR"));
        // On the QR page, Bebe ends and Coco becomes current and plays, read from musicStore
        // because the music page is not shown.
        assertEquals("Coco", activity.musicStore.current.title);
        assertTrue(activity.musicStore.player.isPlaying());
        QrHubTest.go(activity, "baobab://music");
        assertEquals("▶ Coco", nowPlaying(activity));

        // Stop must drop the player to null, not just pause it.
        clickIn(activity, "Makossa", "⏹ Stop");
        assertEquals("Aucune lecture", nowPlaying(activity));
        assertNull(activity.musicStore.player);

        // Clicking the track title plays it directly; waitFor is needed because the error only
        // comes 100 ms into playback.
        clickIn(activity, "Raye", "Zut");
        assertTrue(waitFor(() -> "Lecture impossible : Zut".equals(ShadowToast.getTextOfLatestToast())));
        // The error must show a toast naming the track and leave musicStore.playing false.
        assertFalse(activity.musicStore.playing);
    }

    @Test
    public void radioStationsListedWithCityAndPlayAsCurrentTrack() {
        BrowserActivity activity = openHub();
        List<String> radios = texts(card(root(activity), "Radios"));
        // The radio card, found by its "Radios" title, shows a count of 21 and lists stations as
        // name and city.
        assertTrue(radios.toString(), radios.contains("21 piste(s)"));
        assertTrue(radios.toString(), radios.contains("Équinoxe 93 FM · Douala"));
        assertTrue(radios.toString(), radios.contains("Rush FM · Bamenda"));

        clickIn(activity, "Radios", "Équinoxe 93 FM · Douala");
        // A station plays as the current track, with an HTTP URI; the player runs because the
        // provider gives every source, remote or not, the same media info.
        assertEquals("▶ Équinoxe 93 FM · Douala", nowPlaying(activity));
        assertTrue(activity.musicStore.current.isHttpUri());
        assertTrue(activity.musicStore.player.isPlaying());
        assertTrue(texts(card(root(activity), "Radios")).contains("♪ Équinoxe 93 FM · Douala"));
    }
}
