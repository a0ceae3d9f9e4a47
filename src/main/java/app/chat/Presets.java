/*
 * Builds, once when the class is loaded, a fixed list of five QR style presets. They come in the
 * order baobab, canopy, sunset, ink, night. The class is abstract and only holds this static list.
 * The colour arguments are hex strings in #rrggbb form.
 */
package app.chat;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class Presets {

    public static final List all;

    static {
        // Passes null or zero for every style value except the final int, so this preset sets no
        // colours of its own.
        QrStyle baobabStyle = new QrStyle(null, null, null, null, 0, null, null, null, null, null, 0.0, null, 0.0, 0.0, false, null, 0.0, 131071, null);
        Preset baobab = new Preset("baobab", "Baobab", baobabStyle);
        QrStyle canopyStyle = new QrStyle("#0f3d2e", "#f3faf6", "#0a6b4a", "#0f3d2e", 0, null, "rounded", "rounded", "#0f3d2e", "#1a8f63", 0.0, null, 0.0, 0.0, false, null, 0.0, 130096, null);
        Preset canopy = new Preset("canopy", "Canopée", canopyStyle);
        QrStyle sunsetStyle = new QrStyle("#7c2d12", "#fff7ed", "#c2410c", "#9a3412", 0, null, "dots", "leaf", "#9a3412", "#ea580c", 0.0, null, 0.0, 0.0, false, null, 0.0, 130096, null);
        Preset sunset = new Preset("sunset", "Coucher", sunsetStyle);
        QrStyle inkStyle = new QrStyle("#0b1220", "#f8fafc", "#0b1220", "#1e293b", 0, null, null, null, null, null, 0.0, null, 0.0, 0.0, false, null, 0.0, 131056, null);
        Preset ink = new Preset("ink", "Encre", inkStyle);
        // Night is the only preset that passes a non-zero value (90.0) in this numeric position,
        // and it uses a dark second colour with light foreground colours.
        QrStyle nightStyle = new QrStyle("#e2e8f0", "#0f172a", "#38bdf8", "#e2e8f0", 0, null, "dots", "rounded", "#94a3b8", "#e2e8f0", 90.0, null, 0.0, 0.0, false, null, 0.0, 129072, null);
        // listOf keeps the order the presets are written in.
        all = CollectionsKt.listOf(new Preset[]{baobab, canopy, sunset, ink, new Preset("night", "Nuit", nightStyle)});
    }
}
