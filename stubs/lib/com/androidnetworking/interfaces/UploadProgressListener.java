// Stand-in for Fast Android Networking, written for this project (only the members the app calls).
package com.androidnetworking.interfaces;

public interface UploadProgressListener {
    void onProgress(long bytesUploaded, long totalBytes);
}
