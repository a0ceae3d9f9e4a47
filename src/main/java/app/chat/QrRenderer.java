/*
 * Turns a payload into a styled QR bitmap in one pass. ZXing encodes the payload into a module
 * matrix, which is scaled to the requested size with a margin counted in modules. Data modules are
 * painted first with the eye areas skipped; then each of the three finder eyes is drawn as three
 * nested shapes, and a logo is drawn last on top. Colour and logo strings from QrStyle go through
 * helpers that fall back to defaults when a value is null or rejected. An encoding failure is the
 * case that throws.
 */
package app.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Base64;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.HashMap;
import java.util.Map;

/** Draws a QR code in a QrStyle. */
public final class QrRenderer {

    /**
     * Static-only helper with no instances.
     */
    private QrRenderer() {
    }

    /**
     * The QR matrix of payload (ZXing), painted on a size × size bitmap: light background, margin
     * in modules, modules square/rounded/dots, the three eyes square/rounded/leaf in the eye and
     * eye-ball colours, dark modules in a linear gradient when both gradient colours are set, and
     * the logo (logoDataUrl, else HubBuilder.logo) in the middle.
     */
    public static Bitmap qrBitmap(String payload, QrStyle style, int size) {
        // A null or unknown level name falls back to H, the highest recovery level.
        ErrorCorrectionLevel level;
        try {
            level = ErrorCorrectionLevel.valueOf(style.errorCorrection);
        } catch (RuntimeException e) {
            level = ErrorCorrectionLevel.H;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-ASCII payloads be encoded as bytes.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        ByteMatrix matrix;
        try {
            matrix = Encoder.encode(payload, level, hints).getMatrix();
        } catch (Exception e) {
            // An encoding failure, such as a payload too long for any QR version, becomes
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("QR impossible : " + e.getMessage(), e);
        }
        int n = matrix.getWidth();
        int margin = Math.max(0, style.margin);
        // Pixels per module: the matrix plus a margin on each side fills the bitmap. Example: a
        // 25-module matrix with margin 4 and size 660 gives 660/33 = 20 px, so the data starts at
        // 80 px. A negative margin counts as 0.
        float cell = size / (float) (n + 2 * margin);
        float origin = margin * cell;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color(style.lightColor, Color.WHITE));

        Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
        dark.setColor(color(style.darkColor, Color.BLACK));
        // The gradient passes through the centre along gradientAngle degrees and spans the
        // bitmap's width. At angle 0 and size 600 it runs from (0,300) to (600,300). Each end
        // falls back to the solid dark colour if it does not parse.
        if (style.gradientFrom != null && style.gradientTo != null) {
            double a = Math.toRadians(style.gradientAngle);
            float c = size / 2f;
            float dx = (float) Math.cos(a) * c;
            float dy = (float) Math.sin(a) * c;
            dark.setShader(new LinearGradient(c - dx, c - dy, c + dx, c + dy,
                    color(style.gradientFrom, dark.getColor()), color(style.gradientTo, dark.getColor()), Shader.TileMode.CLAMP));
        }

        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // Only dark cells (value 1) outside the 7×7 eye squares are painted here; the eyes
                // are drawn below.
                if (matrix.get(x, y) != 1 || inEye(x, y, n)) continue;
                float l = origin + x * cell;
                float t = origin + y * cell;
                if ("dots".equals(style.moduleShape)) {
                    // A radius of 0.45 of a cell leaves a small gap between neighbouring dots.
                    canvas.drawCircle(l + cell / 2f, t + cell / 2f, cell * 0.45f, dark);
                } else if ("rounded".equals(style.moduleShape)) {
                    canvas.drawRoundRect(new RectF(l, t, l + cell, t + cell), cell * 0.35f, cell * 0.35f, dark);
                } else {
                    // Square modules overlap by half a pixel, so anti-aliased edges leave no seams
                    // between neighbours.
                    canvas.drawRect(l, t, l + cell + 0.5f, t + cell + 0.5f, dark);
                }
            }
        }

        Paint eye = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Eye colours fall back to the solid dark colour; getColor does not return the gradient.
        eye.setColor(color(style.eyeColor, dark.getColor()));
        Paint ball = new Paint(Paint.ANTI_ALIAS_FLAG);
        ball.setColor(color(style.eyeBallColor, dark.getColor()));
        Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
        light.setColor(color(style.lightColor, Color.WHITE));
        // These are the top-left, top-right and bottom-left finder squares. The bottom-right
        // corner has none.
        int[][] corners = {{0, 0}, {n - 7, 0}, {0, n - 7}};
        for (int[] corner : corners) {
            float l = origin + corner[0] * cell;
            float t = origin + corner[1] * cell;
            // Each eye is drawn as a 7-cell outer shape, then a 5-cell shape in the light colour
            // that hollows it into a ring, then the 3-cell ball. Each shape paints over the one
            // before, so this order matters.
            drawEye(canvas, new RectF(l, t, l + 7 * cell, t + 7 * cell), style.eyeStyle, eye);
            drawEye(canvas, new RectF(l + cell, t + cell, l + 6 * cell, t + 6 * cell), style.eyeStyle, light);
            drawEye(canvas, new RectF(l + 2 * cell, t + 2 * cell, l + 5 * cell, t + 5 * cell), style.eyeStyle, ball);
        }

        Bitmap logo = decodeLogo(style.logoDataUrl);
        if (logo == null) {
            logo = HubBuilder.logo;
        }
        // A logoSizeRatio of 0 or less hides the logo even when one is available.
        if (logo != null && style.logoSizeRatio > 0) {
            float box = (float) (size * style.logoSizeRatio);
            float pad = (float) (size * style.logoPadding);
            float c = size / 2f;
            // The backing is the logo box plus padding on every side, centred. Example: size 600,
            // ratio 0.2 and padding 0.02 give a 120 px box and a backing from 228 to 372 px.
            RectF back = new RectF(c - box / 2f - pad, c - box / 2f - pad, c + box / 2f + pad, c + box / 2f + pad);
            if (style.logoBackground) {
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(color(style.logoBgColor, Color.WHITE));
                float r = (float) (back.width() * style.logoRadiusRatio);
                canvas.drawRoundRect(back, r, r, bg);
            }
            // The longer side fits the box and the aspect ratio is kept. Example: a 200×100 logo
            // in a 120 px box becomes 120×60, centred.
            float scale = box / Math.max(logo.getWidth(), logo.getHeight());
            float w = logo.getWidth() * scale;
            float h = logo.getHeight() * scale;
            canvas.drawBitmap(logo, null, new RectF(c - w / 2f, c - h / 2f, c + w / 2f, c + h / 2f), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return bitmap;
    }

    /**
     * True for cells in any of the three 7×7 finder squares; n is the matrix width.
     */
    private static boolean inEye(int x, int y, int n) {
        return (x < 7 && y < 7) || (x >= n - 7 && y < 7) || (x < 7 && y >= n - 7);
    }

    private static void drawEye(Canvas canvas, RectF r, String eyeStyle, Paint paint) {
        // The corner radius is 30% of the shape's width, so the three nested shapes of one eye
        // round in proportion.
        float k = r.width() * 0.3f;
        if ("rounded".equals(eyeStyle)) {
            canvas.drawRoundRect(r, k, k, paint);
        } else if ("leaf".equals(eyeStyle)) {
            // Round top-left and bottom-right corners, sharp top-right and bottom-left.
            Path path = new Path();
            path.addRoundRect(r, new float[]{k, k, 0, 0, k, k, 0, 0}, Path.Direction.CW);
            canvas.drawPath(path, paint);
        } else {
            canvas.drawRect(r, paint);
        }
    }

    /**
     * Only 'data:' URLs that contain a comma are read, and the text after the first comma is
     * base64-decoded. Invalid base64 gives null, and BitmapFactory also returns null for bytes
     * that are not an image.
     */
    private static Bitmap decodeLogo(String dataUrl) {
        if (dataUrl == null) return null;
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:") || comma < 0) return null;
        try {
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Parses an Android colour string such as '#RRGGBB' or '#AARRGGBB'. A null value, or one
     * Color.parseColor rejects with IllegalArgumentException, yields the fallback.
     */
    private static int color(String value, int fallback) {
        if (value == null) return fallback;
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
