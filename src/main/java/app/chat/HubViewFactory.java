/*
 * Builds Android views for two hub screens, music and games, and appends them to hubContent. Small
 * helpers make buttons, labels, spacers and white rounded cards, with all sizes scaled through dp.
 * render points store.onChange at onRefresh, then adds the now-playing line, a folder button, one
 * card per playlist and a radio card, and each card gets its own PlaybackController. renderGames
 * adds one card per catalog game using GameCache state, then refreshes the remote versions on the
 * activity's background executor and redraws on the UI thread if they changed. Neither method
 * removes views that are already in hubContent.
 */
package app.chat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HubViewFactory {

    public final Activity activity;

    public final LinearLayout hubContent;

    public final HubStore store;

    public final Function0 onPickFolder;
    public final Function0 onRefresh;
    public final int colorBackground;
    public final int colorText;
    public final int colorAccent;
    public final int colorMuted;

    /**
     * Set by each render call, to the playlists or to GameCatalog.games; holds EmptyList until the
     * first render.
     */
    public List entries = EmptyList.INSTANCE;

    public HubViewFactory(Activity activity, LinearLayout hubContent, HubStore hubStore, Function0 onPickFolder, Function0 onRefresh) {
        this.activity = activity;
        this.hubContent = hubContent;
        this.store = hubStore;
        this.onPickFolder = onPickFolder;
        this.onRefresh = onRefresh;
        // The palette is parsed once per factory. colorBackground is also used as the fill for
        // secondary buttons.
        this.colorBackground = Color.parseColor("#EEF3EC");
        this.colorText = Color.parseColor("#1C2820");
        this.colorAccent = Color.parseColor("#C9953A");
        this.colorMuted = Color.parseColor("#5A6A5F");
    }

    /**
     * backgroundColor is the background color, and 0 means no background drawable is set. textColor is the text color.
     */
    public final TextView button(String text, int backgroundColor, int textColor, Function0 action) {
        TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize(15.0f);
        textView.setTextColor(textColor);
        textView.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (backgroundColor != 0) {
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius((float) dp(12));
            textView.setBackground(gradientDrawable);
        }
        // The caller's action is handed to a KindClickListener with kind 3, and that listener is
        // set as the click handler.
        textView.setOnClickListener(new KindClickListener(action, 3));
        return textView;
    }

    public final int dp(int value) {
        // Converts dp to pixels with the screen density and truncates. Example: at density 2.0,
        // dp(12) = 24 px; at 1.5, dp(3) = 4 px, because 4.5 is cut down.
        return (int) (((float) value) * this.activity.getResources().getDisplayMetrics().density);
    }

    public final TextView label(String text, float textSize, boolean bold, int color) {
        TextView textView = new TextView(this.activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        textView.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        textView.setGravity(Gravity.START);
        return textView;
    }

    public final View spacer(int height) {
        View view = new View(this.activity);
        // Width -1 is MATCH_PARENT, so the spacer spans the full width and is height dp tall.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(height)));
        return view;
    }

    public final LinearLayout card(Function1 action) {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE);
        gradientDrawable.setCornerRadius((float) dp(14));
        linearLayout.setBackground(gradientDrawable);
        // The action fills the card before it is returned, so the caller adds a card that already
        // holds its children.
        action.invoke(linearLayout);
        return linearLayout;
    }

    /**
     * The music hub under the header: the current track, "add a folder" (onPickFolder), each
     * playlist with its controls and tracks, then the radio stations with their city.
     */
    public final void render() {
        final HubStore store = this.store;
        // Reassigned on every render, so any later store change calls this factory's onRefresh.
        store.onChange = this.onRefresh;
        MusicTrack current = store.current;
        // Example: a track titled X in city Paris that is playing gives "▶ X · Paris"; an empty
        // city drops the " · " part. current.city must be non-null because isEmpty is called on
        // it.
        String now = current == null ? "Aucune lecture" : (store.playing ? "▶ " : "⏸ ") + current.title + (current.city.isEmpty() ? "" : " · " + current.city);
        this.hubContent.addView(label(now, 16.0f, true, this.colorText));
        this.hubContent.addView(spacer(8));
        // A text color of -1 is 0xFFFFFFFF, which is opaque white.
        this.hubContent.addView(button("＋ Ajouter un dossier", this.colorAccent, -1, this.onPickFolder));
        List<MusicPlaylist> playlists = store.playlists();
        this.entries = playlists;
        // With no playlists, the hint is shown and the loop adds nothing, but the radio card below
        // is still added.
        if (playlists.isEmpty()) {
            this.hubContent.addView(spacer(8));
            this.hubContent.addView(label("Aucune playlist : ajoutez un dossier de musique.", 14.0f, false, this.colorMuted));
        }
        for (MusicPlaylist playlist : playlists) {
            this.hubContent.addView(spacer(12));
            this.hubContent.addView(tracksCard(playlist.playlistName, store.tracks(playlist)));
        }
        this.hubContent.addView(spacer(12));
        this.hubContent.addView(tracksCard("Radios", store.radioTracks()));
    }

    private LinearLayout tracksCard(final String title, final List<MusicTrack> tracks) {
        final HubStore store = this.store;
        final Function0 refresh = this.onRefresh;
        // Each card gets its own controller over its own track list. The last callback stops the
        // shared store and redraws through onRefresh.
        final PlaybackController controller = new PlaybackController(store, tracks, refresh, () -> {
            store.stop();
            refresh.invoke();
            return Unit.INSTANCE;
        });
        return card(box -> {
            LinearLayout column = (LinearLayout) box;
            column.addView(label(title, 17.0f, true, this.colorText));
            column.addView(label(tracks.size() + " piste(s)", 13.0f, false, this.colorMuted));
            LinearLayout controls = new LinearLayout(this.activity);
            controls.setOrientation(LinearLayout.HORIZONTAL);
            controls.addView(button("⏯ Lecture", this.colorBackground, this.colorText, new PlaybackAction(controller, 1)));
            controls.addView(button("⏭ Suivant", this.colorBackground, this.colorText, new PlaybackAction(controller, 2)));
            controls.addView(button("⏹ Stop", this.colorBackground, this.colorText, new PlaybackAction(controller, 0)));
            column.addView(controls);
            for (final MusicTrack track : tracks) {
                // The current track is found by id when the card is built, so its ♪ mark and
                // accent color change only when the hub is redrawn.
                boolean isCurrent = store.current != null && Intrinsics.areEqual(store.current.id, track.id);
                String text = (isCurrent ? "♪ " : "") + track.title + (track.city.isEmpty() ? "" : " · " + track.city);
                // A background of 0 leaves track rows without a drawable. A tap plays that track,
                // then redraws.
                column.addView(button(text, 0, isCurrent ? this.colorAccent : this.colorText, () -> {
                    store.play(track);
                    refresh.invoke();
                    return Unit.INSTANCE;
                }));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The games hub under the header: the count of packs ready offline, then each catalog game
     * with its state and buttons (WebViewTask: 4 download or 1 open, 2 update, 3 remove, 0 reload
     * online). The server's versions are read in the background; the hub is redrawn once when
     * they change what it shows.
     */
    public final void renderGames(final BrowserActivity activity, final GameCache cache) {
        // Counts the catalog games whose id the cache holds, for the summary line.
        int ready = 0;
        for (CowryGame game : GameCatalog.games) {
            if (cache.contains(game.id)) {
                ready++;
            }
        }
        this.entries = GameCatalog.games;
        this.hubContent.addView(label(ready + " pack(s) prêt(s) hors ligne", 14.0f, false, this.colorMuted));
        for (final CowryGame game : GameCatalog.games) {
            final boolean installed = cache.contains(game.id);
            final GameCache.Entry entry = cache.lookup(game.id);
            final int remoteVersion = cache.knownRemoteVersion(game);
            // entry.version is read only when installed is true, so a missing entry for an
            // uninstalled game is never touched. Example: installed v2 with remote 3 gives "Mise à
            // jour disponible (v3)"; with remote 2 it gives "Prêt hors ligne (v2)".
            String state = !installed ? "Non téléchargé" : remoteVersion > entry.version ? "Mise à jour disponible (v" + remoteVersion + ")" : "Prêt hors ligne (v" + entry.version + ")";
            // game.accent must be a color string that Color.parseColor accepts; otherwise it
            // throws and rendering stops at this game.
            final int accent = Color.parseColor(game.accent);
            this.hubContent.addView(spacer(12));
            this.hubContent.addView(card(box -> {
                LinearLayout column = (LinearLayout) box;
                column.addView(label(game.name, 17.0f, true, accent));
                column.addView(label(game.tagline, 13.0f, false, this.colorMuted));
                column.addView(label(state, 13.0f, false, this.colorText));
                LinearLayout row = new LinearLayout(this.activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Installed games get open, update and remove buttons, and others get download;
                // every game gets the online button.
                if (installed) {
                    row.addView(button("Ouvrir", accent, -1, new WebViewTask(activity, game, 1)));
                    row.addView(button("Mettre à jour", this.colorBackground, this.colorText, new WebViewTask(activity, game, 2)));
                    row.addView(button("Retirer", this.colorBackground, this.colorText, new WebViewTask(activity, game, 3)));
                } else {
                    row.addView(button("Télécharger", accent, -1, new WebViewTask(activity, game, 4)));
                }
                row.addView(button("En ligne", this.colorBackground, this.colorText, new WebViewTask(activity, game, 0)));
                column.addView(row);
                return Unit.INSTANCE;
            }));
        }
        // The remote manifest is captured before the refresh so the two can be compared by their
        // JSON text.
        final JSONObject before = cache.remote;
        activity.backgroundExecutor.execute(() -> {
            try {
                JSONObject after = cache.refreshRemote();
                // With no earlier manifest, any successful refresh triggers a redraw; otherwise a
                // redraw happens only when the serialized JSON differs.
                if (before == null || !before.toString().equals(after.toString())) {
                    activity.runOnUiThread(() -> {
                        if (StringsKt.startsWith(((Tab) activity.tabs.get(activity.currentTab)).url, "baobab://jeux", false)) {
                            activity.renderGamesHub();
                        }
                    });
                }
            } catch (Exception e) {
                // Offline: the states stay as the manifest knows them.
            }
        });
    }
}
