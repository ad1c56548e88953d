// Stand-in for Screenshotty's Screenshot, written for this project: called members only.
package eu.bolt.screenshotty;

/** A captured screenshot; the only kind produced here is {@link ScreenshotBitmap}. */
public interface Screenshot {
}
