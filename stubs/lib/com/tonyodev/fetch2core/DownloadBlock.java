// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2core;

/** A byte range of a download. This stand-in downloads each file as a single block. */
public interface DownloadBlock {
}
