// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

/** Why a download failed. */
public enum Error {
    NONE, UNKNOWN, REQUEST_NOT_SUCCESSFUL, HTTP_NOT_FOUND, CONNECTION_TIMED_OUT, UNKNOWN_HOST,
    FILE_NOT_CREATED, UNKNOWN_IO_ERROR
}
