// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

/** Immutable snapshot of a download at the moment an event was raised; also its single block. */
final class DownloadInfo implements Download, DownloadBlock {
    private final int id;
    private final Request request;
    private final long downloaded, total, bytesPerSecond;
    private final boolean completed;
    private final Error error;

    DownloadInfo(int id, Request request, long downloaded, long total, long bytesPerSecond, boolean completed, Error error) {
        this.id = id;
        this.request = request;
        this.downloaded = downloaded;
        this.total = total;
        this.bytesPerSecond = bytesPerSecond;
        this.completed = completed;
        this.error = error;
    }

    String getUrl() { return request.getUrl(); }

    String getFile() { return request.getFile(); }

    int getGroup() { return request.getGroupId(); }

    @Override public String getTag() { return request.getTag(); }

    long getDownloaded() { return downloaded; }

    long getTotal() { return total; }

    @Override
    public int getProgress() {
        if (completed) return 100;
        // An unknown size (total 0 or -1) gives 0 here, whereas Fetch2 reports -1 as the progress
        // of a download whose size is unknown.
        if (total <= 0) return 0;
        return (int) Math.min(100, downloaded * 100 / total);
    }

    @Override public long getDownloadedBytesPerSecond() { return bytesPerSecond; }

    Error getError() { return error; }

    @Override
    public String toString() {
        return "Download{id=" + id + ", url=" + getUrl() + ", file=" + getFile() + ", group=" + getGroup()
                + ", tag=" + getTag() + ", progress=" + getProgress() + ", error=" + error + "}";
    }
}
