// Stand-in for the Fetch2 library, written for this project (only the members the app calls).
package com.tonyodev.fetch2;

import java.util.Objects;

/** A file to download: url and target file path. Equal when url and file are equal. */
public class Request {
    private final String url;
    private final String file;
    private Priority priority = Priority.NORMAL;
    private String tag;
    private NetworkType networkType = NetworkType.ALL;
    private int groupId;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() { return url; }

    public String getFile() { return file; }

    public Priority getPriority() { return priority; }

    public void setPriority(Priority priority) { this.priority = priority == null ? Priority.NORMAL : priority; }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }

    public NetworkType getNetworkType() { return networkType; }

    public void setNetworkType(NetworkType networkType) { this.networkType = networkType; }

    public int getGroupId() { return groupId; }

    public void setGroupId(int groupId) { this.groupId = groupId; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Request)) return false;
        Request r = (Request) o;
        return Objects.equals(url, r.url) && Objects.equals(file, r.file);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, file);
    }

    @Override
    public String toString() {
        return "Request{url=" + url + ", file=" + file + ", group=" + groupId + ", tag=" + tag + "}";
    }
}
