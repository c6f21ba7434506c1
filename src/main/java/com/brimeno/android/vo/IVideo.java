/*
 * Lets players read a video's source and title and keep its playback position.
 */
package com.brimeno.android.vo;

/**
 * A playable video: its URL or local path, its title and the position reached, in ms.
 */
public interface IVideo {
    String getUrl();

    void setUrl(String url);

    String getTitle();

    long getPosition();

    void setPosition(long position);
}
