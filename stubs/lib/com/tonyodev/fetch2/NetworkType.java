// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

/** Network a request may use. Stored only; this stand-in does not check the network. */
public enum NetworkType {
    ALL, WIFI_ONLY
}
