package app.chat;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Shows a downloaded avatar on the UI thread; an image that could not be decoded changes nothing. */
public final class BitmapSetRunnable implements Runnable {
    public final Bitmap bitmap;
    public final ImageView imageView;

    public BitmapSetRunnable(Bitmap bitmap, ImageView imageView) {
        this.bitmap = bitmap;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        if (this.bitmap != null) {
            this.imageView.setImageBitmap(this.bitmap);
        }
    }
}
