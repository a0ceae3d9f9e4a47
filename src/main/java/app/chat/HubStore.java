/*
 * Keeps the music hub's playlist list in shared preferences as a JSON array, builds track lists
 * from a folder or from RadioStations, and drives a single MediaPlayer. Every list returned by
 * tracks() or radioTracks() is recorded in listed, so that play() can adopt the list a track came
 * from as the queue that next() walks. play() always stops and releases the previous player first,
 * then prepares a new one asynchronously, and the start, completion and error listeners it
 * installs take over from there. stop() clears the player, both flags and the current track
 * together.
 */
package app.chat;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The music hub's state: the folder playlists (kept as JSON under "musicPlaylists" in baobab_prefs),
 * the audio tracks of a folder (listed through the document tree its URI grants, or a file:// folder),
 * and the one MediaPlayer playing the current track (prepared asynchronously, started by
 * PlayerStartListener, next track on completion, an error toast on error).
 */
public final class HubStore {
    public static final String PREFS = "baobab_prefs";
    public static final String KEY_PLAYLISTS = "musicPlaylists";
    /**
     * Used only when the MIME type does not already say audio, and compared with the lower-cased
     * text after the last dot of the name.
     */
    private static final String[] AUDIO_EXTENSIONS = {"mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "amr", "3gp", "mid", "wma"};

    public final Context context;
    /**
     * Null whenever nothing is loaded; in this class only play() and stop() replace it.
     */
    public MediaPlayer player;
    /**
     * Set true together with ready as soon as preparation is requested, and false again on a setup
     * failure or on stop().
     */
    public boolean playing;
    public boolean ready;
    /**
     * Set by play() even when setup fails, and cleared by stop().
     */
    public MusicTrack current;
    /** The tracks next() walks through: the list the current track was played from. */
    public List<MusicTrack> queue = Collections.emptyList();
    /** Called after the player moved on by itself (next on completion, error), to redraw the hub. */
    public Function0 onChange;
    /**
     * Every distinct track list handed out so far, each kept once; play() searches it in insertion
     * order to pick a queue.
     */
    private final List<List<MusicTrack>> listed = new ArrayList<>();

    public HubStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final List<MusicPlaylist> playlists() {
        ArrayList<MusicPlaylist> list = new ArrayList<>();
        // A missing key reads as an empty array, which gives an empty list.
        String json = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PLAYLISTS, "[]");
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // An entry lacking id or treeUri throws, which ends the loop; the entries before
                // it are still returned. A missing name becomes Dossier.
                list.add(new MusicPlaylist(o.getString("id"), o.optString("name", "Dossier"), o.getString("treeUri")));
            }
        } catch (Exception e) {
        }
        return list;
    }

    /**
     * Rewrites the whole stored array with the given list; apply() writes in the background. If
     * building an entry throws, the entries built before it are still saved.
     */
    public final void savePlaylists(List<MusicPlaylist> playlists) {
        Intrinsics.checkNotNullParameter(playlists, "playlists");
        JSONArray array = new JSONArray();
        try {
            for (MusicPlaylist playlist : playlists) {
                array.put(new JSONObject().put("id", playlist.playlistId).put("name", playlist.playlistName).put("treeUri", playlist.treeUri));
            }
        } catch (Exception e) {
        }
        this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PLAYLISTS, array.toString()).apply();
    }

    /**
     * A MIME type starting with audio/ decides at once; otherwise the extension decides, so
     * Song.MP3 passes as mp3, while a name with no dot, or ending in a dot, fails.
     */
    private static boolean isAudio(String name, String mime) {
        if (mime != null && mime.startsWith("audio/")) {
            return true;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String audio : AUDIO_EXTENSIONS) {
            if (audio.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cuts the last extension only when the dot is not the first character: a.b.mp3 gives a.b,
     * while .hidden stays whole.
     */
    private static String titleOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The audio files of a playlist's folder, sorted by title; empty when the folder can't be read. */
    public final List<MusicTrack> tracks(MusicPlaylist playlist) {
        ArrayList<MusicTrack> tracks = new ArrayList<>();
        Uri tree = Uri.parse(playlist.treeUri);
        try {
            if ("file".equals(tree.getScheme())) {
                File[] files = new File(tree.getPath()).listFiles();
                // listFiles() gives null when the path is not a readable directory, which leaves
                // the list empty.
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && isAudio(file.getName(), null)) {
                            Uri uri = Uri.fromFile(file);
                            tracks.add(new MusicTrack(uri.toString(), titleOf(file.getName()), uri, ""));
                        }
                    }
                }
            } else {
                // Any other URI is treated as a document tree, and only the direct children of its
                // root document are queried.
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                Cursor cursor = this.context.getContentResolver().query(children, new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            String documentId = cursor.getString(0);
                            String name = cursor.getString(1);
                            // Rows without an id or a name are skipped; column 2 holds the MIME
                            // type that isAudio checks first.
                            if (documentId == null || name == null || !isAudio(name, cursor.getString(2))) {
                                continue;
                            }
                            // The track URI is built under the tree, so the access granted on the
                            // tree covers each track.
                            Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
                            tracks.add(new MusicTrack(uri.toString(), titleOf(name), uri, ""));
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Case-insensitive sort by title, so "abba" and "Beatles" come before "cure".
        Collections.sort(tracks, (a, b) -> a.title.compareToIgnoreCase(b.title));
        remember(tracks);
        return tracks;
    }

    /** The stations of RadioStations as http tracks with their city. */
    public final List<MusicTrack> radioTracks() {
        ArrayList<MusicTrack> tracks = new ArrayList<>();
        // The city goes in the fourth field, where folder tracks carry an empty string.
        for (RadioStation station : RadioStations.stations) {
            tracks.add(new MusicTrack(station.id, station.name, Uri.parse(station.streamUrl), station.city));
        }
        remember(tracks);
        return tracks;
    }

    /**
     * Replaces an equal list with the new instance rather than adding a duplicate, so listed holds
     * one entry per distinct content and play() finds the latest one.
     */
    private void remember(List<MusicTrack> tracks) {
        for (int i = 0; i < this.listed.size(); i++) {
            if (this.listed.get(i).equals(tracks)) {
                this.listed.set(i, tracks);
                return;
            }
        }
        this.listed.add(tracks);
    }

    /** Plays a track from its start; the queue becomes the listed tracks it belongs to. */
    public final void play(MusicTrack track) {
        Intrinsics.checkNotNullParameter(track, "track");
        // Releases any previous player and clears current before the new track is set.
        stop();
        // Keeping a queue that already holds the track lets next() continue through the same list;
        // otherwise the first recorded list containing the track becomes the queue, or a one-track
        // list if none does.
        if (!this.queue.contains(track)) {
            this.queue = Collections.singletonList(track);
            for (List<MusicTrack> tracks : this.listed) {
                if (tracks.contains(track)) {
                    this.queue = tracks;
                    break;
                }
            }
        }
        this.current = track;
        MediaPlayer mediaPlayer = new MediaPlayer();
        this.player = mediaPlayer;
        try {
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Stream URLs go in as plain strings; other URIs go through the Context overload,
            // which resolves content and file URIs.
            if (track.isHttpUri()) {
                mediaPlayer.setDataSource(track.uri.toString());
            } else {
                mediaPlayer.setDataSource(this.context, track.uri);
            }
            mediaPlayer.setOnPreparedListener(new PlayerStartListener(mediaPlayer));
            mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
            mediaPlayer.setOnErrorListener(new PlayerErrorListener(this));
            // prepareAsync() returns at once and PlayerStartListener starts playback once
            // preparation ends, so the flags below are set before playback actually begins.
            mediaPlayer.prepareAsync();
            this.ready = true;
            this.playing = true;
        } catch (Exception e) {
            mediaPlayer.release();
            this.player = null;
            this.ready = false;
            this.playing = false;
            Toast.makeText(this.context, "Lecture impossible : " + track.title, Toast.LENGTH_SHORT).show();
        }
    }

    /** Plays the track after the current one in the queue, wrapping around. */
    public final void next() {
        List<MusicTrack> tracks = this.queue;
        if (tracks.isEmpty()) {
            return;
        }
        // With no current track the index is -1, so the first track plays; after the last one,
        // e.g. index 2 of 3, (2 + 1) % 3 wraps to 0.
        int index = this.current != null ? tracks.indexOf(this.current) : -1;
        play(tracks.get((index + 1) % tracks.size()));
    }

    public final void stop() {
        MediaPlayer mediaPlayer = this.player;
        // The fields are cleared first, so the store reads as idle even if the calls below throw.
        this.player = null;
        this.playing = false;
        this.ready = false;
        this.current = null;
        if (mediaPlayer != null) {
            try {
                // stop() throws IllegalStateException in states where it is not allowed; ignoring
                // that lets release() always run.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
        }
    }
}
