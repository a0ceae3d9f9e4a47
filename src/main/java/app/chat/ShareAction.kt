/*
 * Runs one action on a payload string chosen by actionType: 0 renders it as a 1024-pixel QR PNG
 * and opens a share chooser, 1 copies it to the clipboard and shows a toast, and 2 or any other
 * value opens it as a link through HubBuilder.openLink.
 */
package app.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

internal class ShareAction(
    private val owner: HubBuilder,
    private val payload: String,
    private val actionType: Int,
) : () -> Unit {
    override fun invoke() {
        when (actionType) {
            0 -> {
                // Share QR image as PNG
                val bitmap = QrRenderer.qrBitmap(payload, HubBuilder.defaults, 1024)
                val dir = java.io.File(owner.activity.cacheDir, "qr-share")
                dir.mkdirs()
                // The fixed file name means each share overwrites the previous image in the cache
                // directory.
                val file = java.io.File(dir, "baobab-qr.png")
                java.io.FileOutputStream(file).use { out ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
                }
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(owner.activity, "${owner.activity.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant lets the receiving app open the content URI without storage
                    // permission.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                owner.activity.startActivity(Intent.createChooser(intent, "Partager le QR"))
            }
            1 -> {
                val cm = owner.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("qr", payload))
                owner.showToast("Lien copié")
            }
            2 -> HubBuilder.openLink(owner, payload)
            else -> HubBuilder.openLink(owner, payload)
        }
    }
}
