/*
 * Ties an interstitial ad to video playback. When the player initializes this listener it starts
 * loading an ad from the deployed ad config, and when a video finishes it shows the ad if one has
 * loaded. The other playback callbacks do nothing.
 */
package com.brimeno.zzfv.ads;

import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.android.vo.IVideo;
import com.brimeno.zzfv.conf.DeployConf;

public class PlayerInterAdListener implements VideoPlayerFragment.VideoPlayPauseListener {

    private InterAdSupport interAd;

    @Override
    public void initalize(VideoPlayerFragment player) {
        interAd = new AdMobInterAd();
        interAd.loadAd(player.getActivity(), DeployConf.adConf);
    }

    @Override
    public boolean prepareStart(VideoPlayerFragment player, IVideo video, VideoPlayerFragment.VideoPreparedListener listener) {
        return true;
    }

    @Override
    public void onVideoPlay(VideoPlayerFragment player, IVideo video) {
    }

    @Override
    public void onVideoPause(VideoPlayerFragment player, IVideo video) {

    }

    @Override
    public void onStop(VideoPlayerFragment player, IVideo video) {
    }

    @Override
    public void onFinish(IVideo video) {
        // Guards against onFinish arriving before initalize.
        if (interAd != null)
            interAd.showAd();
    }
}
