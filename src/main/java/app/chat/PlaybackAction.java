/*
 * Zero-argument callback that runs one of three playback actions on a PlaybackController, chosen
 * by kind. Kind 0 calls the controller's onStop. Kind 1 toggles the store's MediaPlayer, or starts
 * the first track when there is no player. Any other kind moves to the track after the current
 * one, wrapping to the start. Every kind except 0 ends by calling onUpdate, even when nothing was
 * played.
 */
package app.chat;

import android.media.MediaPlayer;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class PlaybackAction extends Lambda implements Function0 {
    public final int kind;
    public final PlaybackController controller;

    public PlaybackAction(final PlaybackController controller, final int kind) {
        super(0);
        this.kind = kind;
        this.controller = controller;
    }

    /**
     * Every branch does the same thing, running perform and returning Unit, so kind only matters
     * inside perform.
     */
    @Override
    public final Object invoke() {
        final Unit instance = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                perform();
                return instance;
            case 1:
                perform();
                return instance;
            default:
                perform();
                return instance;
        }
    }

    public final void perform() {
        final PlaybackController controller = this.controller;
        switch (this.kind) {
            case 1: {
                final HubStore store = controller.store;
                final List tracks = controller.tracks;
                // Throws NullPointerException when the controller has no store, before anything
                // else runs.
                store.getClass();
                Intrinsics.checkNotNullParameter(tracks, "tracks");
                final MediaPlayer player = store.player;
                // With no player yet, the first track is played; an empty list plays nothing.
                if (player == null) {
                    final MusicTrack firstOrNull = (MusicTrack) CollectionsKt.firstOrNull(tracks);
                    if (firstOrNull != null) {
                        store.play(firstOrNull);
                    }
                }
                else if (player.isPlaying()) {
                    // store.playing is set next to each pause and start so it matches the player's
                    // state.
                    player.pause();
                    store.playing = false;
                }
                else {
                    player.start();
                    store.playing = true;
                }
                controller.onUpdate.invoke();
                break;
            }
            case 0: {
                controller.onStop.invoke();
                break;
            }
            default: {
                final HubStore store = controller.store;
                final List tracks = controller.tracks;
                store.getClass();
                Intrinsics.checkNotNullParameter(tracks, "tracks");
                // Looks up the index of the track whose id equals the current track's id; with no
                // match, n is -1 and index 0 is played. With three tracks and the current one at
                // index 2, (2 + 1) % 3 picks index 0. An empty list skips playing.
                if (!tracks.isEmpty()) {
                    final Iterator iterator = tracks.iterator();
                    int n = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            n = -1;
                            break;
                        }
                        final MusicTrack track = (MusicTrack) iterator.next();
                        final MusicTrack current = store.current;
                        if (Intrinsics.areEqual(track.id, (current != null) ? current.id : null)) {
                            break;
                        }
                        ++n;
                    }
                    store.play((MusicTrack) tracks.get((n >= 0 ? n + 1 : 0) % tracks.size()));
                }
                controller.onUpdate.invoke();
                break;
            }
        }
    }
}
