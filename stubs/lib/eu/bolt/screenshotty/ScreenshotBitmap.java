// Stand-in for Screenshotty's ScreenshotBitmap, written for this project: called members only.
package eu.bolt.screenshotty;

import android.graphics.Bitmap;

/** A screenshot held as a Bitmap. */
public final class ScreenshotBitmap implements Screenshot {
    private final Bitmap bitmap;

    public ScreenshotBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
