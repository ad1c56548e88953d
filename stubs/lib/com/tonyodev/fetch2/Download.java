// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

/** Read-only snapshot of a download, as handed to listeners. */
public interface Download {
    String getTag();

    /** Percent done, 0..100 (0 while the size is unknown, 100 once completed). */
    int getProgress();

    /** Measured download speed in bytes per second. */
    long getDownloadedBytesPerSecond();
}
