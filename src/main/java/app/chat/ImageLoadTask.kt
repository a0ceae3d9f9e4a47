/*
 * Downloads an image from a URL on the calling thread, decodes it scaled down to fit a size given
 * in dp, and posts the result to the UI thread for the given ImageView. Any network or decode
 * failure is swallowed, so nothing is posted then.
 */
package app.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL

internal class ImageLoadTask(
    private val url: String,
    private val host: ChatActivity,
    private val sizeDp: Int,
    private val imageView: ImageView,
) : () -> Unit {
    override fun invoke() {
        try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000; readTimeout = 12_000
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            // The target is twice the requested dp size in pixels, so with sizeDp 48 and density 2
            // the limit is 192 px.
            val maxPx = (sizeDp * 2 * host.density).toInt()
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var bmp: Bitmap? = null
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                var sample = 1
                if (maxPx > 0) {
                    val maxDim = maxOf(opts.outWidth, opts.outHeight)
                    // Doubles the power-of-two sample until the larger side fits: a 1000 px side
                    // against 192 gives 500, 250, then 125, so sample ends at 8.
                    while (maxDim / sample > maxPx) sample *= 2
                }
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = maxOf(1, sample) })
            }
            // The bitmap stays null when the bounds pass found no size, and that null is still
            // posted.
            host.activity.runOnUiThread(BitmapSetRunnable(bmp, imageView))
        } catch (_: Exception) { }
    }
}
