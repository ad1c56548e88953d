// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

import android.content.Context;

/** Base notification manager; the app subclasses it to say which Fetch serves a namespace. */
public abstract class DefaultFetchNotificationManager implements FetchNotificationManager {
    private final Context context;

    public DefaultFetchNotificationManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public abstract Fetch getFetchInstanceForNamespace(String namespace);
}
