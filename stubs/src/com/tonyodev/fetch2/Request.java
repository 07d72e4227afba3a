// Stand-in for the Fetch download library (not served on Maven Central): what to download
// (url) and where to write it (file path).
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

import java.util.HashMap;

/**
 * Holds a url, a file path, a group id, a network type and extras. Unlike Fetch's Request, this
 * stub has no id, headers or priority.
 */
public class Request {
    private final String url;
    private final String file;
    private int groupId;
    private NetworkType networkType = NetworkType.ALL;
    private Extras extras = new Extras(new HashMap<>());

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "Request{url=" + url + ", file=" + file + ", groupId=" + groupId
                + ", networkType=" + networkType + ", extras=" + extras + "}";
    }
}
