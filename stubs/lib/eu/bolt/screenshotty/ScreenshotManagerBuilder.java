// Stand-in for Screenshotty's ScreenshotManagerBuilder, written for this project: called members only.
// Screenshots are drawn from the activity's decor view; there is no media-projection fallback.
package eu.bolt.screenshotty;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

public final class ScreenshotManagerBuilder {
    private final Activity activity;

    public ScreenshotManagerBuilder(Activity activity) {
        this.activity = activity;
    }

    public ScreenshotManager build() {
        return new ViewScreenshotManager(activity);
    }

    private static final class ViewScreenshotManager implements ScreenshotManager {
        private final Activity activity;

        ViewScreenshotManager(Activity activity) {
            this.activity = activity;
        }

        @Override
        public ScreenshotResult makeScreenshot() {
            // Captured when observed, on the caller's (main) thread; callbacks run synchronously.
            return (onSuccess, onError) -> {
                Screenshot shot;
                try {
                    shot = new ScreenshotBitmap(capture());
                } catch (Exception e) {
                    onError.apply(e);
                    return;
                }
                onSuccess.apply(shot);
            };
        }

        private Bitmap capture() {
            View view = activity.getWindow().getDecorView();
            int width = view.getWidth();
            int height = view.getHeight();
            if (width <= 0 || height <= 0) {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                width = Math.max(1, metrics.widthPixels);
                height = Math.max(1, metrics.heightPixels);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Nothing to do: no screenshot path here goes through an activity result.
        }
    }
}
