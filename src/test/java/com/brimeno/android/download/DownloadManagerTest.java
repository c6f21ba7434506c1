/*
 * Drives DownloadManager end to end against TestFileServer on the loopback address, checking the
 * broadcasts it sends and the files it writes under a temporary folder. setUp starts a fresh
 * server, initialises xUtils with the test application and registers one receiver for the four
 * manager actions before taking the manager. Each test starts a download and then polls with await
 * until a file, a state or a broadcast shows up.
 */
package com.brimeno.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.brimeno.android.conf.AsyncTaskPools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every received intent in arrival order; actions() maps it to action names.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestFileServer server;
    private byte[] content;
    private Application app;
    private DownloadManager manager;

    @Before
    public void setUp() throws Exception {
        server = new TestFileServer();
        // The expected bytes come from the server itself, so the file checks compare with exactly
        // what was served.
        content = server.content;
        app = RuntimeEnvironment.getApplication();
        x.Ext.init(app);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_TASK_CHAGED);
        filter.addAction(DownloadManager.ACTION_TASK_STATUS_CHANGED);
        filter.addAction(DownloadManager.ACTION_TASK_COMPLETE);
        filter.addAction(DownloadManager.ACTION_MEDIASCAN_COMPLETE);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = DownloadService.getDownloadManager(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms for up to 10 s, running the main looper's queued tasks each round so
     * results posted to the main thread are delivered. One last idle before the final check lets a
     * result that arrived at the deadline still count; a condition that is still false fails with
     * "timed out".
     */
    private void await(Condition condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.holds());
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void downloadWritesTheFileAndFinishes() throws Exception {
        final File target = new File(folder.getRoot(), "clip.mp4");
        manager.startDownload(server.url("/video.mp4"), "clip.mp4", target.getPath(), true, false, true, null);
        // The task is in the list at once, before any bytes arrive.
        assertEquals(1, manager.getDownloadListCount());

        // ACTION_MEDIASCAN_COMPLETE is the last step awaited: the checks below want it after
        // ACTION_TASK_COMPLETE, and by then the finished task has left the list.
        await(() -> actions().contains(DownloadManager.ACTION_MEDIASCAN_COMPLETE));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals(0, manager.getDownloadListCount());
        assertTrue(actions().contains(DownloadManager.ACTION_TASK_CHAGED));
        assertTrue(actions().contains(DownloadManager.ACTION_TASK_STATUS_CHANGED));
        assertTrue(actions().indexOf(DownloadManager.ACTION_TASK_COMPLETE) < actions().indexOf(DownloadManager.ACTION_MEDIASCAN_COMPLETE));
        assertEquals(target.getAbsolutePath(), broadcasts.get(broadcasts.size() - 1).getStringExtra("file_save_path"));
    }

    @Test
    public void stopThenStartGoesOnFromThePartialFile() throws Exception {
        final File target = new File(folder.getRoot(), "clip.mp4");
        final File temp = new File(target.getPath() + ".tmp");
        // The ?slow query makes the server send half the file and then hold, so the download is
        // caught part-way with a partial .tmp file.
        manager.startDownload(server.url("/video.mp4?slow"), "clip.mp4", target.getPath(), true, false, false, null);
        final DownloadInfo info = manager.getDownloadInfos()[0];
        // A quarter of the 64 KiB file is 16 KiB, below the 32 KiB the server sends before it
        // stalls, so this holds while the server is still waiting.
        await(() -> temp.length() >= content.length / 4);

        manager.stopDownload(info);
        assertEquals(DownloadState.STOPPED, info.getState());
        // Releasing the latch lets the stalled server thread write the second half and end the old
        // request.
        server.release.countDown();
        // the stopped request holds its file lock until its stalled read ends
        await(() -> ((ThreadPoolExecutor) AsyncTaskPools.sDownloadExecutor).getActiveCount() == 0);

        // Restarting with the stopped task's own URL, label and path reuses that task, which the
        // single list entry and info reaching FINISHED confirm.
        manager.startDownload(info.getUrl(), info.getLabel(), info.getFileSavePath(), true, false, false, null);
        assertEquals(1, manager.getDownloadListCount());
        await(() -> target.exists());
        // The resumed request must ask for a range starting inside the file: with its non-digits
        // stripped, "bytes=32768-" gives 32768, which lies above 0 and below 65536. The server
        // stalls only on a start of 0, so this request gets the rest at once.
        assertTrue(server.lastRange.get().startsWith("bytes="));
        assertTrue(Integer.parseInt(server.lastRange.get().replaceAll("\\D", "")) > 0);
        assertTrue(Integer.parseInt(server.lastRange.get().replaceAll("\\D", "")) < content.length);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertEquals(DownloadState.FINISHED, info.getState());
    }

    @Test
    public void removeDeletesTheTaskAndItsTempFile() throws Exception {
        final File target = new File(folder.getRoot(), "clip.mp4");
        final File temp = new File(target.getPath() + ".tmp");
        manager.startDownload(server.url("/video.mp4?slow"), "clip.mp4", target.getPath(), true, false, false, null);
        DownloadInfo info = manager.getDownloadInfos()[0];
        // A few bytes in the .tmp file show the download is under way before it is removed.
        await(() -> temp.length() > 0);

        manager.removeDownload(info);
        manager.delTempFile(info);
        assertEquals(0, manager.getDownloadListCount());
        assertFalse(temp.exists());
        // A new DownloadManager reads an empty list, so the removal was stored as well as applied
        // in memory.
        assertEquals(0, new DownloadManager(app).getDownloadListCount());
    }

    @Test
    public void aFailingUrlEndsInError() throws Exception {
        manager.startDownload(server.url("/missing.mp4"), "missing.mp4", new File(folder.getRoot(), "missing.mp4").getPath(), true, false, false, null);
        final DownloadInfo info = manager.getDownloadInfos()[0];
        await(() -> info.getState() == DownloadState.ERROR);
        // A 404 leaves the task in ERROR, and a new manager still finds it, so a failed task stays
        // in the stored list.
        assertEquals(1, new DownloadManager(app).getDownloadListCount());
        assertEquals("Failed", info.getDownloadStatusDesc(app));
    }
}
