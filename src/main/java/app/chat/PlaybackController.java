package app.chat;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Play/pause, next and stop of one list of tracks (a playlist or the radios), as PlaybackAction
 * kinds 1, 2 and 0 use them: onUpdate redraws the hub, onStop stops the player and redraws.
 */
public final class PlaybackController {
    public final HubStore store;
    public final List tracks;
    public final Function0 onUpdate;
    public final Function0 onStop;

    public PlaybackController(HubStore store, List tracks, Function0 onUpdate, Function0 onStop) {
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(tracks, "tracks");
        this.store = store;
        this.tracks = tracks;
        this.onUpdate = onUpdate;
        this.onStop = onStop;
    }
}
