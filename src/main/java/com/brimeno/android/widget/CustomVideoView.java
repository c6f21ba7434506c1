/*
 * Adds one optional listener to VideoView: start and pause run VideoView's own behaviour first and
 * only then notify it, so the listener sees the state that follows the call.
 */
package com.brimeno.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener when playback starts and pauses.
 */
public class CustomVideoView extends VideoView {

    public interface PlayPauseListener {
        void onVideoPlay();

        void onVideoPause();
    }

    /**
     * A later setPlayPauseListener call replaces the listener, and null turns both callbacks off.
     */
    private PlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        // Only start and pause called on this view notify; the null check lets the view work with
        // no listener set.
        if (playPauseListener != null) {
            playPauseListener.onVideoPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onVideoPause();
        }
    }
}
