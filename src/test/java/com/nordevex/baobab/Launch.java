/*
 * Starts one activity chosen by system properties under Robolectric with native graphics, prints
 * every non-blank text that is shown, in view-tree order, and saves a PNG of the decor view. The
 * activity, uri, extras and png properties pick the class, the intent data, string extras and the
 * output file.
 */
package com.nordevex.baobab;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start launcher, left out of the default test run: starts an activity under Robolectric, prints the texts
 * that its screen shows, in order, and writes a PNG of the screen.
 * mvn -q test -Dtest=Launch -Dactivity=near|browser|<class> [-Duri=...] [-Dextras=key=value,...] [-Dpng=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "near");
        // "near" and "browser" are shortcuts, and any other value is used as a full class name.
        String className = name.equals("near") ? "com.nordevex.baobab.NearActivity"
                : name.equals("browser") ? "app.chat.BrowserActivity" : name;
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String uri = System.getProperty("uri", "");
        // With a uri the intent becomes ACTION_VIEW carrying it as data; otherwise it stays
        // ACTION_MAIN with no data.
        if (!uri.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
        }
        // Comma-separated key=value pairs, all added as String extras; the empty default splits
        // into one empty string, which is skipped.
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or starting with it are skipped; the value keeps any later '=', so
            // "a=b=c" gives key "a" and value "b=c".
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Advances the main looper clock by two seconds so delayed posts run before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + className + " shows:");
        printTexts(root);
        // Math.max(1, …) keeps the bitmap at least 1×1, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png);
    }

    private static void printTexts(View view) {
        // isShown is false for views under a hidden parent, so whole hidden subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
