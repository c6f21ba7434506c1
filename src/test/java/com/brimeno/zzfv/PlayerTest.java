package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.brimeno.android.VideoPlayerActivity;
import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.Video;
import com.brimeno.android.widget.CustomVideoView;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.conf.SettingsConf;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The built-in player and the external one (ZZPlayer).
 */
public class PlayerTest extends AppTestBase {

    private static Video video(String name) {
        Video video = new Video();
        video.setTitle(name);
        video.setUrl("/videos/" + name + ".mp4");
        return video;
    }

    private static ShadowVideoView videoOf(ActivityController<VideoPlayerActivity> controller) {
        VideoPlayerFragment fragment = (VideoPlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        CustomVideoView view = fragment.getVideoView();
        return shadowOf(view);
    }

    @Test
    public void playsThePlaylistInOrderSkipsErrorsAndShowsTheAdAtTheEnd() {
        settle(() -> DeployConf.adConf.getAdProvider() != 65536);
        ArrayList<IVideo> videos = new ArrayList<>();
        videos.add(video("a"));
        videos.add(video("b"));
        videos.add(video("c"));
        VideoPlayerFragment.Playlist.sVideos = videos;
        VideoPlayerFragment.Playlist.sCurrentIndex = 0;
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        idle();
        VideoPlayerFragment fragment = (VideoPlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("/videos/a.mp4", videoOf(controller).getVideoURIString());

        fragment.playNext();
        assertEquals("/videos/b.mp4", videoOf(controller).getVideoURIString());
        fragment.playPrev();
        assertEquals("/videos/a.mp4", videoOf(controller).getVideoURIString());
        videoOf(controller).getOnErrorListener().onError(null, 1, 0);
        assertEquals("/videos/b.mp4", videoOf(controller).getVideoURIString());
        videoOf(controller).getOnCompletionListener().onCompletion(null);
        assertEquals("/videos/c.mp4", videoOf(controller).getVideoURIString());

        // the position survives a recreation
        videoOf(controller).getOnPreparedListener().onPrepared(null);
        fragment.getVideoView().seekTo(4000);
        controller.recreate();
        idle();
        fragment = (VideoPlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(4000, fragment.getVideoView().getCurrentPosition());
        assertEquals("/videos/c.mp4", videoOf(controller).getVideoURIString());
        // and a paused one survives leaving the screen and coming back
        videoOf(controller).getOnPreparedListener().onPrepared(null);
        fragment.getVideoView().seekTo(6000);
        fragment.getVideoView().pause();
        controller.pause().stop().restart().resume();
        assertEquals(6000, fragment.getVideoView().getCurrentPosition());

        videoOf(controller).getOnCompletionListener().onCompletion(null);
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertEquals(0, VideoPlayerFragment.Playlist.sVideos.size());

        // Up ends the playlist as well: the ad shows and the player closes
        VideoPlayerFragment.Playlist.sVideos.add(video("d"));
        controller = Robolectric.buildActivity(VideoPlayerActivity.class).setup();
        idle();
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertNotSame(ad, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, VideoPlayerFragment.Playlist.sVideos.size());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void zzPlayerPlaysTheLibraryAndFollowsItsBroadcasts() throws Exception {
        installZZPlayer();
        write(new File(cacheDir, "one.mkv"), "1");
        new File(cacheDir, "one.mkv").setLastModified(System.currentTimeMillis() - 10000);
        write(new File(cacheDir, "two.mp4"), "2");
        new SettingsConf(RuntimeEnvironment.getApplication()).setUseZZPlayer(SettingsConf.USE_ZZPLAYER_ALL);
        MainActivity activity = launch();
        final RecyclerView rows = ((SuperRecyclerView) activity.findViewById(R.id.list)).getRecyclerView();
        settle(() -> rows.getChildCount() == 2 && DeployConf.adConf.getAdProvider() != 65536);

        rows.getChildAt(0).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(DeployConf.ZZPLAYER_PACKAGE, DeployConf.ZZPLAYER_ACTIVITY), play.getComponent());
        assertEquals(new File(cacheDir, "two.mp4").getAbsolutePath(), play.getDataString());
        assertEquals("two", play.getStringExtra("com.brimeno.android.EXTRA_TITLE"));

        playerSays(1);
        playerSays(7);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(new File(cacheDir, "one.mkv").getAbsolutePath(), next.getDataString());
        playerSays(8);
        assertEquals(activity.getString(R.string.error_play_video), ShadowToast.getTextOfLatestToast());
        playerSays(2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        playerSays(7);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static void playerSays(int flags) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.brimeno.android.ACTION_VIDEO_PLAYER")
                .putExtra("com.brimeno.android.EXTRA_FLAGS", flags)
                .putExtra("com.brimeno.android.EXTRA_CALLER", DeployConf.getAppId())
                .putExtra("com.brimeno.android.EXTRA_POSITION", 1500L));
        idle();
    }
}
