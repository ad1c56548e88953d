// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2core;

/** Callback with one result. */
public interface Func<R> {
    void call(R result);
}
