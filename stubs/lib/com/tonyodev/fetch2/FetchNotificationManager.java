// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

/** Notification manager given to the configuration. Stored only; no notifications are shown. */
public interface FetchNotificationManager {
    Fetch getFetchInstanceForNamespace(String namespace);
}
