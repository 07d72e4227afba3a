/*
 * Holds one update's metadata and converts it to and from a flat string map, so it can travel
 * where only string key-value pairs fit; the class is also Serializable. fromMap and toMap use the
 * same six keys, with the date written as epoch milliseconds and the size as a decimal string.
 */
package com.dortarix.systemupdate.models;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UpdateInfo implements Serializable {

    /**
     * Fixed so serialized instances stay readable as long as the fields keep their names and
     * types.
     */
    private static final long serialVersionUID = 5499890003569313403L;

    private String name;
    private Date releaseDate;
    private String downloadUrl;
    private long downloadSize;
    private String downloadHash;
    private String releaseNotes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(Date releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getDownloadHash() {
        return downloadHash;
    }

    public void setDownloadHash(String downloadHash) {
        this.downloadHash = downloadHash;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    /**
     * Keys that are absent or mapped to null give null strings, epoch 0 for the date and 0 for the
     * size; a non-numeric date or size throws NumberFormatException.
     */
    public static UpdateInfo fromMap(Map<String, String> map) {
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.setName(map.get("name"));
        // The date is stored as a java.sql.Timestamp, a Date subclass; for example "1500" becomes
        // 1.5 seconds after the epoch.
        updateInfo.setReleaseDate(new Timestamp(Long.parseLong(getFromMap(map, "release_date", "0"))));
        updateInfo.setDownloadUrl(map.get("download_url"));
        updateInfo.setDownloadSize(Long.parseLong(getFromMap(map, "download_size", "0")));
        updateInfo.setDownloadHash(map.get("download_hash"));
        updateInfo.setReleaseNotes(map.get("release_notes"));
        return updateInfo;
    }

    /**
     * Requires a non-null release date, which fromMap always sets; null string fields go in as
     * null values, which fromMap reads back as null.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("name", getName());
        map.put("release_date", String.valueOf(getReleaseDate().getTime()));
        map.put("download_url", getDownloadUrl());
        map.put("download_size", String.valueOf(getDownloadSize()));
        map.put("download_hash", getDownloadHash());
        map.put("release_notes", getReleaseNotes());
        return map;
    }

    /**
     * Treats an absent key and a key mapped to null alike, returning defVal for both.
     */
    private static String getFromMap(Map<String, String> map, String key, String defVal) {
        String ret = map.get(key);
        if (ret == null) {
            return defVal;
        } else {
            return ret;
        }
    }
}
