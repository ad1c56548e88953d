// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Handle on a download engine. Events reach listeners on the main thread. */
public interface Fetch {
    /**
     * Queues the requests. One whose url+file is already queued or running is skipped. The
     * callback, if given, gets the requests that were accepted (on the main thread).
     */
    Fetch enqueue(List<Request> requests, Func<List<Request>> func);

    /** Cancels and forgets the queued and running downloads of the group; complete files stay. */
    Fetch removeGroup(int id);

    Fetch addListener(FetchListener listener);

    final class Impl {
        private static final Map<String, Fetch> ENGINES = new HashMap<>();

        private Impl() {
        }

        /** Returns the one engine of the configuration's namespace, created on first use. */
        public static synchronized Fetch getInstance(FetchConfiguration configuration) {
            return ENGINES.computeIfAbsent(configuration.getNamespace(), ns -> new FetchEngine(configuration));
        }
    }
}
