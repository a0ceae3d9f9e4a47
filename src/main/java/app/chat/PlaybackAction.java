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
                store.getClass();
                Intrinsics.checkNotNullParameter(tracks, "tracks");
                final MediaPlayer player = store.player;
                if (player == null) {
                    final MusicTrack firstOrNull = (MusicTrack) CollectionsKt.firstOrNull(tracks);
                    if (firstOrNull != null) {
                        store.play(firstOrNull);
                    }
                }
                else if (player.isPlaying()) {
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
                final HubStore store2 = controller.store;
                final List tracks2 = controller.tracks;
                store2.getClass();
                Intrinsics.checkNotNullParameter(tracks2, "tracks");
                if (!tracks2.isEmpty()) {
                    final Iterator iterator = tracks2.iterator();
                    int n = 0;
                    while (true) {
                        if (!iterator.hasNext()) {
                            n = -1;
                            break;
                        }
                        final MusicTrack obj = (MusicTrack) iterator.next();
                        final MusicTrack current = store2.current;
                        if (Intrinsics.areEqual(obj.id, (current != null) ? current.id : null)) {
                            break;
                        }
                        ++n;
                    }
                    store2.play((MusicTrack) tracks2.get((n >= 0 ? n + 1 : 0) % tracks2.size()));
                }
                controller.onUpdate.invoke();
                break;
            }
        }
    }
}
