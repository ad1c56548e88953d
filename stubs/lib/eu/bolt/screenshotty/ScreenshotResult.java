// Stand-in for Screenshotty's ScreenshotResult, written for this project: called members only.
package eu.bolt.screenshotty;

import java.util.function.Function;

/** Outcome of one screenshot request; observe delivers it to exactly one of the two callbacks. */
public interface ScreenshotResult {
    void observe(Function<Screenshot, ?> onSuccess, Function<Throwable, ?> onError);
}
