/*
 * Draws 40 red rounded bars spaced 2 dp apart across the view's width and centred vertically, each
 * bar's height set by its entry in levels. Every entry starts at 0.08, so a fresh view shows
 * short, even bars.
 */
package app.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;

public final class WaveformView extends View {
    public WaveformView(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        float[] levels = new float[40];
        for (int i = 0; i < 40; i++) {
            levels[i] = 0.08f;
        }
        this.levels = levels;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the rounded edges.
        Paint paint = new Paint(1);
        paint.setColor(Color.parseColor("#C62828"));
        paint.setStyle(Paint.Style.FILL);
        this.barPaint = paint;
    }

    public final float[] levels;
    public final Paint barPaint;

    @Override
    public final void onDraw(@NotNull Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // A view that has not been laid out yet has zero size and draws nothing.
        if (width > 0.0f && height > 0.0f) {
            float gap = getResources().getDisplayMetrics().density * 2.0f;
            float[] levels = this.levels;
            // Example: width 400 px at density 2 gives a 4 px gap and (400 − 39·4) / 40 = 6.1 px
            // per bar; bars never go below 2 px wide.
            float length = (width - ((levels.length - 1) * gap)) / levels.length;
            if (length < 2.0f) {
                length = 2.0f;
            }
            float barLeft = 0.0f;
            for (float level : levels) {
                // Bars fill at most 92% of the height and are never shorter than 4 px; level 0.08
                // at 100 px high gives 7.36 px.
                float max = Math.max(4.0f, level * height * 0.92f);
                float barTop = (height - max) / 2.0f;
                float cornerRadius = length / 2.0f;
                canvas.drawRoundRect(barLeft, barTop, barLeft + length, barTop + max, cornerRadius, cornerRadius, this.barPaint);
                barLeft += length + gap;
            }
        }
    }
}
