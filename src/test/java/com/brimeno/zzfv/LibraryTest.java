/*
 * Covers the Library screen, which lists the video files in the cache folder: refresh and the
 * empty tip, playback in the built-in player, the player setting for other formats, delete with
 * confirmation, and the thumbnail a row gets from ZZPlayer. video writes a file whose content is
 * its own name and backdates its modification time, which decides where it appears in the list.
 * Each test launches MainActivity, whose first section is the library, and waits for the expected
 * row count before acting.
 */
package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimeno.android.VideoPlayerActivity;
import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.conf.SettingsConf;
import com.brimeno.zzfv.view.LibraryFragment;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LibraryTest extends AppTestBase {

    private File video(String name, long age) throws Exception {
        File file = new File(cacheDir, name);
        write(file, name);
        // age is in milliseconds before now; a larger age puts the file further down, since the
        // list shows the newest file first.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private static SuperRecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.list);
    }

    @Test
    public void listsTheCacheFolderRefreshesAndShowsTheTipWhenEmpty() throws Exception {
        File first = video("Beach.mp4", 60000);
        MainActivity activity = launch();
        final RecyclerView rows = list(activity).getRecyclerView();
        settle(() -> rows.getChildCount() == 1);
        assertEquals(Arrays.asList("Beach|0:00"), rows(rows));

        // Snow is newer than Beach, so after the refresh it takes the first row.
        File second = video("Snow.3gp", 0);
        ((LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        settle(() -> rows.getChildCount() == 2);
        assertEquals(Arrays.asList("Snow|0:00", "Beach|0:00"), rows(rows));

        first.delete();
        second.delete();
        ((LibraryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        final View empty = list(activity).getEmptyView();
        settle(() -> rows.getChildCount() == 0 && empty.getVisibility() == View.VISIBLE);
        assertEquals("Nothing here yet", ((TextView) empty.findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void anMp4PlaysInTheBuiltInPlayerFromTheTappedRow() throws Exception {
        video("a.mp4", 30000);
        video("b.mp4", 20000);
        video("c.mp4", 10000);
        MainActivity activity = launch();
        final RecyclerView rows = list(activity).getRecyclerView();
        settle(() -> rows.getChildCount() == 3);

        // Newest first, the rows are c, b, a, so child 1 is b.
        rows.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The playlist starts at the tapped b at index 0 and goes on with a, then c, rather than
        // keeping the list's order.
        assertEquals(0, VideoPlayerFragment.Playlist.sCurrentIndex);
        assertEquals("b", VideoPlayerFragment.Playlist.sVideos.get(0).getTitle());
        assertEquals("a", VideoPlayerFragment.Playlist.sVideos.get(1).getTitle());
        assertEquals("c", VideoPlayerFragment.Playlist.sVideos.get(2).getTitle());
    }

    @Test
    public void otherFormatsFollowThePlayerSetting() throws Exception {
        File flv = video("clip.flv", 0);
        MainActivity activity = launch();
        final RecyclerView rows = list(activity).getRecyclerView();
        settle(() -> rows.getChildCount() == 1);
        SettingsConf settings = new SettingsConf(activity);

        settings.setUseZZPlayer(SettingsConf.USE_ZZPLAYER_NONE);
        rows.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + flv.getAbsolutePath(), view.getDataString());

        // With ZZPlayer set for flv, the app starts nothing and shows the prompt to download
        // ZZPlayer, since this test installs none.
        settings.setUseZZPlayer(SettingsConf.USE_ZZPLAYER_FLVONLY);
        rows.getChildAt(0).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.dialog_download_zzplayer_message), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndTheRow() throws Exception {
        final File file = video("gone.mp4", 0);
        MainActivity activity = launch();
        final RecyclerView rows = list(activity).getRecyclerView();
        settle(() -> rows.getChildCount() == 1);

        rows.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_delete_video), shadowOf(confirm).getMessage().toString());
        // The file stays until the positive button is pressed.
        assertTrue(file.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> !file.exists() && rows.getChildCount() == 0);
        assertFalse(file.exists());
    }

    @Test
    public void aRowWaitingForZZPlayersThumbnailShowsThePlaceholderNotTheLastOne() throws Exception {
        installZZPlayer();
        video("one.mkv", 10000);
        video("two.flv", 0);
        MainActivity activity = launch();
        final RecyclerView rows = list(activity).getRecyclerView();
        settle(() -> rows.getChildCount() == 2);

        // two.flv is newer, so row 0 is its row; the icon's tag is the id the thumbnail broadcast
        // must carry to reach it.
        ImageView icon = rows.getChildAt(0).findViewById(android.R.id.icon);
        // The broadcast is the thumbnail reply ZZPlayer sends, here with an 8×6 bitmap, addressed
        // to this app through EXTRA_CALLER.
        activity.sendBroadcast(new Intent("com.brimeno.android.ACTION_GETTHUMBNAIL")
                .putExtra("com.brimeno.android.EXTRA_CALLER", DeployConf.getAppId())
                .putExtra("com.brimeno.android.EXTRA_ID", (Integer) icon.getTag())
                .putExtra("com.brimeno.android.EXTRA_THUMB", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)));
        idle();
        Drawable thumbnail = icon.getDrawable();
        // Rebinding the same holder to one.mkv must replace the delivered thumbnail with that
        // row's placeholder.
        rows.getAdapter().onBindViewHolder(rows.getChildViewHolder(rows.getChildAt(0)), 1);
        assertNotSame(thumbnail, icon.getDrawable());
    }
}
