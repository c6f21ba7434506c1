/*
 * Drives the download flow through the app: a link opened with the app, the Tasks screen's
 * buttons, and unfinished tasks restarting at launch. Each test starts work in the DownloadManager
 * it gets from DownloadService. Downloads run on background threads, so each test waits with
 * settle on the condition its next step depends on. The Tasks drawer item's badge is read through
 * badge, and Tasks rows are found by their DownloadInfo through row rather than by position. The
 * second test runs its own TestFileServer and stops it in finally, so a stalled request never
 * outlives the test.
 */
package com.brimeno.zzfv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimeno.android.DownloadActivity;
import com.brimeno.android.DownloadFragment;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.download.DownloadInfo;
import com.brimeno.android.download.DownloadManager;
import com.brimeno.android.download.DownloadService;
import com.brimeno.android.download.DownloadState;
import com.brimeno.android.download.TestFileServer;
import com.brimeno.zzfv.conf.SettingsConf;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DownloadTest extends AppTestBase {

    /**
     * The Tasks item's count, or "" while the badge is hidden.
     */
    private static String badge(MainActivity activity) {
        // The badge is reached from the action view's text1 view; its parent frame holds the count
        // first and, once shown, the badge as its second child.
        View count = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.slidemenu_tasks)
                .getActionView().findViewById(android.R.id.text1);
        ViewGroup frame = (ViewGroup) count.getParent();
        // Fewer than two children means no badge was ever added, which counts the same as a hidden
        // one.
        TextView badge = frame.getChildCount() > 1 ? (TextView) frame.getChildAt(1) : null;
        return badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    @Test
    public void aLinkOpenedWithTheAppDownloadsUnderAUniqueNameAndTheLibraryShowsIt() throws Exception {
        write(new File(serverData, "123_holiday_hd.mp4"), "a holiday");
        // A file named holiday.mp4 already in the cache folder makes the download take the next
        // free name, holiday (1).mp4.
        write(new File(cacheDir, "holiday.mp4"), "taken");
        final File target = new File(cacheDir, "holiday (1).mp4");
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(graph.getUrl() + "/123_holiday_hd.mp4")));
        final RecyclerView rows = ((SuperRecyclerView) activity.findViewById(R.id.list)).getRecyclerView();
        // "a holiday" is 9 bytes, so a length of 9 means the whole body arrived; the two rows are
        // the existing file plus the new one.
        settle(() -> target.length() == 9 && rows.getChildCount() == 2);
        assertTrue(rows(rows).contains("holiday (1)|0:00"));
        // A finished download leaves no unfinished task, so the badge stays hidden.
        assertEquals("", badge(activity));

        // A second link on the running activity arrives through onNewIntent; the missing file
        // fails, and that failed task raises the badge to 1.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(graph.getUrl() + "/missing.mp4")));
        settle(() -> badge(activity).equals("1"));
    }

    @Test
    public void theDownloadsScreenPausesResumesRetriesAndDeletes() throws Exception {
        TestFileServer files = new TestFileServer();
        try {
            DownloadManager manager = DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
            // The slow request stalls mid-read until files.release is counted down, which keeps a
            // in progress for the pause and resume steps.
            manager.startDownload(files.url("/a.mp4?slow"), "a.mp4", new File(cacheDir, "a.mp4").getPath(), true, false, false, null);
            manager.startDownload(files.url("/missing.mp4"), "b.mp4", new File(cacheDir, "b.mp4").getPath(), true, false, false, null);
            // The infos are read back in the order the downloads were started.
            final DownloadInfo a = manager.getDownloadInfos()[0];
            final DownloadInfo b = manager.getDownloadInfos()[1];
            // Waiting for b to fail and for a to show some progress puts both tasks in a known
            // state before the screen opens.
            settle(() -> b.getState() == DownloadState.ERROR && a.getProgress() > 0);

            MainActivity main = launch();
            main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.slidemenu_tasks));
            // Robolectric only records the started intent, so the Tasks activity is built from it
            // by hand.
            Intent tasks = shadowOf(main).getNextStartedActivity();
            assertEquals(DownloadActivity.class.getName(), tasks.getComponent().getClassName());
            DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, tasks).setup().get();
            idle();
            final RecyclerView rows = (RecyclerView) ((SuperRecyclerView) activity.findViewById(R.id.list)).getRecyclerView();
            assertEquals(2, rows.getChildCount());
            assertEquals("a.mp4", ((TextView) row(rows, a).findViewById(R.id.txt_name)).getText().toString());

            row(rows, a).findViewById(R.id.btn_pause).performClick();
            settle(() -> ((TextView) row(rows, a).findViewById(R.id.txt_status)).getText().toString().equals("Paused"));
            // On a failed task the same button retries: b goes back to WAITING at once, then fails
            // again because the file is still missing.
            row(rows, b).findViewById(R.id.btn_pause).performClick();
            assertEquals(DownloadState.WAITING, b.getState());
            settle(() -> b.getState() == DownloadState.ERROR);

            // the paused request holds its file lock until its stalled read ends: let it end first
            files.release.countDown();
            // Waiting for the download pool to go idle makes sure the paused request has let go of
            // its file lock before a resumes.
            settle(() -> ((ThreadPoolExecutor) AsyncTaskPools.sDownloadExecutor).getActiveCount() == 0);
            // Pressing pause on a paused task resumes it; once it completes, its row leaves the
            // list and the file holds the whole content.
            row(rows, a).findViewById(R.id.btn_pause).performClick();
            settle(() -> rows.getChildCount() == 1 && new File(cacheDir, "a.mp4").length() == files.content.length);

            final File temp = new File(cacheDir, "b.mp4.tmp");
            row(rows, b).findViewById(R.id.btn_delete).performClick();
            // Deleting the last task empties the list and the screen closes itself; the manager
            // then forgets b, and its partial .tmp file is removed.
            settle(() -> activity.isFinishing());
            assertEquals(0, manager.getDownloadListCount());
            assertFalse(temp.exists());
        } finally {
            files.stop();
        }
    }

    private static View row(RecyclerView rows, DownloadInfo info) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((DownloadFragment.ViewHolder) rows.getChildViewHolder(row)).getDownloadInfo() == info) {
                return row;
            }
        }
        throw new AssertionError("no row for " + info.getLabel());
    }

    @Test
    public void unfinishedTasksRestartAtLaunchUnderTheNetworkOptions() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device reports a connected mobile network and mobile downloads are switched off, so
        // the pending task must not start at launch.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        new SettingsConf(app).setAllowMobile(false);
        DownloadManager manager = DownloadService.getDownloadManager(app);
        manager.setOption(false, true);
        final File target = new File(cacheDir, "v1.mp4");
        manager.startDownload(graph.getUrl() + "/v1.mp4", "v1.mp4", target.getPath(), true, false, false, null);

        launch();
        // Twenty rounds of idling the main looper plus 20 ms of real sleep give any wrongly
        // started download time to create the file.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(20);
        }
        assertFalse(target.exists());
        assertEquals(DownloadState.WAITING, manager.getDownloadInfos()[0].getState());

        // With mobile allowed, a second launch restarts the waiting task; it ends with the full
        // 4096-byte file and an empty task list.
        new SettingsConf(app).setAllowMobile(true);
        launch();
        settle(() -> target.length() == 4096 && manager.getDownloadListCount() == 0);
    }
}
