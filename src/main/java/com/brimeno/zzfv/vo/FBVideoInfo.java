/*
 * Carries one Facebook video for listing and download: its id, title, thumbnail, a time text and
 * the qualities to pick from. Being Serializable, it can be put whole into a Bundle or Intent.
 */
package com.brimeno.zzfv.vo;

import java.io.Serializable;

/**
 * A Facebook video with its qualities. The duration is in milliseconds.
 */
public class FBVideoInfo implements Serializable {

    private String id;
    private String title;
    /**
     * Each entry is one downloadable quality. The array is stored as given, so changing it after
     * setQualities also changes what this object reports.
     */
    private VideoQualityInfo[] qualities;
    private String thumbnail;
    private String time;
    private long duration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public VideoQualityInfo[] getQalities() {
        return qualities;
    }

    public void setQualities(VideoQualityInfo[] qualities) {
        this.qualities = qualities;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
