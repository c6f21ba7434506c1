/*
 * Extends Video with a library file's id, path, content URL, length and two display texts.
 * setDataPath copies the path into the inherited URL, so a player reading getUrl opens that file,
 * as long as setUrl is not called afterwards with something else.
 */
package com.brimeno.android.vo;

/**
 * A video file of the library. Its URL is the data path; the duration is in seconds.
 */
public class MediaInfo extends Video {

    private int id;
    private String dataPath;
    private String contentUrl;
    private long duration;
    /**
     * resolution and timeDesc start as empty strings, not null, so they can be shown before
     * anything fills them.
     */
    private String resolution = "";
    private String timeDesc = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
        setUrl(dataPath);
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public String getTimeDesc() {
        return timeDesc;
    }

    public void setTimeDesc(String timeDesc) {
        this.timeDesc = timeDesc;
    }
}
