/*
 * A plain mutable holder behind IVideo that adds a settable title and the time field; every field
 * starts null or 0, and being Serializable lets an instance be put whole into a Bundle or Intent.
 */
package com.brimeno.android.vo;

import java.io.Serializable;

/**
 * A video to play by URL. time is when it was added, in ms.
 */
public class Video implements IVideo, Serializable {

    private String url;
    private String title;
    private long position;
    private long time;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Only the class offers a title setter, so code that holds just an IVideo can read the title
     * but not change it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
