// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

/** Queue priority: higher priorities start first. */
public enum Priority {
    LOW, NORMAL, HIGH
}
