// Stand-in for Screenshotty's ScreenshotManager, written for this project: called members only.
package eu.bolt.screenshotty;

import android.content.Intent;

/** Takes screenshots of an activity's window. */
public interface ScreenshotManager {
    ScreenshotResult makeScreenshot();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
