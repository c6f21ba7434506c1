/*
 * Describes one quality of a video that can be downloaded: the address to fetch, the file
 * extension to save with, a quality label and its size.
 */
package com.brimeno.zzfv.vo;

import java.io.Serializable;

/**
 * One downloadable quality of a video. A negative size is not known yet.
 */
public class VideoQualityInfo implements Serializable {

    private String url;
    private String fileExt;
    private String quality;
    /**
     * A new object reports size 0, not the negative value that marks an unknown size, until
     * setSize is called.
     */
    private long size;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
