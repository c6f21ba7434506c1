/*
 * Pins down FileUtils, NumberUtils, MediaUtils and StorageUtils with Robolectric under a plain
 * Application and a temporary folder. The tests cover how extensions and bare names are cut, how
 * path characters are replaced and paths joined, how a free file name is picked, how sizes and
 * lengths read, and how the video scan orders, identifies and deletes files.
 */
package com.brimeno.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.brimeno.android.vo.MediaInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileNameRules() {
        assertEquals(".mp4", FileUtils.getFileExtension("/sdcard/ZZFVideo/clip.final.mp4"));
        // A last segment with no dot gives an empty extension, and the next case shows a query
        // stays part of the extension.
        assertEquals("", FileUtils.getFileExtension("http://127.0.0.1:8080/video"));
        assertEquals(".mp4?x=1", FileUtils.getFileExtension("http://host/v.mp4?x=1"));
        assertEquals("clip.final", FileUtils.getFileNameNoEx("clip.final.mp4"));
        assertEquals("noext", FileUtils.getFileNameNoEx("noext"));
        // "/", ":" and "?" each become "_", while the space is kept.
        assertEquals("a_b_c_ d", FileUtils.processPathChar("a/b:c? d"));
        // combinePath leaves exactly one separator whether both sides bring one or neither does.
        assertEquals("/x/y", FileUtils.combinePath("/x/", "/y"));
        assertEquals("/x/y", FileUtils.combinePath("/x", "y"));
    }

    @Test
    public void uniqueFileTakesTheNextFreeName() throws IOException {
        File clip = new File(folder.getRoot(), "clip.mp4");
        assertEquals(clip, FileUtils.getUniqueFile(clip));
        clip.createNewFile();
        File second = FileUtils.getUniqueFile(clip);
        // A taken name gets " (n)" before the extension, counting up from 1.
        assertEquals("clip (1).mp4", second.getName());
        second.createNewFile();
        assertEquals("clip (2).mp4", FileUtils.getUniqueFile(clip).getName());
        // a running download holds only its partial file
        new File(folder.getRoot(), "clip (2).mp4.tmp").createNewFile();
        // The .tmp file alone makes "clip (2).mp4" count as taken, so a name that a running
        // download holds is not handed out again.
        assertEquals("clip (3).mp4", FileUtils.getUniqueFile(clip).getName());
    }

    @Test
    public void sizeAndLengthTexts() {
        // Sizes step by 1024 with one decimal above plain bytes: 1536 bytes reads 1.5 KB.
        assertEquals("512 B", NumberUtils.getSizeDesc(512));
        assertEquals("1.5 KB", NumberUtils.getSizeDesc(1536));
        assertEquals("5.0 MB", NumberUtils.getSizeDesc(5L * 1024 * 1024));
        assertEquals("2.0 GB", NumberUtils.getSizeDesc(2L * 1024 * 1024 * 1024));
        // Lengths are seconds: 75 reads 1:15, and 3725 is 1 h 2 min 5 s, so the hour part appears
        // only when there is one.
        assertEquals("0:00", NumberUtils.getLengthDesc(0));
        assertEquals("1:15", NumberUtils.getLengthDesc(75));
        assertEquals("1:02:05", NumberUtils.getLengthDesc(3725));
    }

    @Test
    public void scanFindsTheVideosUnderTheFolderAndDeleteRemovesOne() throws IOException {
        File older = new File(folder.getRoot(), "older.mp4");
        older.createNewFile();
        // Backdating this file by a minute fixes the order, as the scan lists the newest file
        // first.
        older.setLastModified(System.currentTimeMillis() - 60000);
        new File(folder.getRoot(), "notes.txt").createNewFile();
        File newer = new File(folder.newFolder("sub"), "newer.flv");
        newer.createNewFile();
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        List<MediaInfo> medias = MediaUtils.scanVideos(activity, folder.getRoot().getPath());
        // notes.txt is left out and the file in sub is found, so only video files count and
        // subfolders are searched.
        assertEquals(2, medias.size());
        assertEquals("newer", medias.get(0).getTitle());
        assertEquals(newer.getAbsolutePath(), medias.get(0).getDataPath());
        assertEquals("file://" + newer.getAbsolutePath(), medias.get(0).getContentUrl());
        assertEquals("older", medias.get(1).getTitle());
        assertNotEquals(medias.get(0).getId(), medias.get(1).getId());
        // Ids differ between files and stay the same from one scan to the next.
        assertEquals(medias.get(1).getId(), MediaUtils.scanVideos(activity, folder.getRoot().getPath()).get(1).getId());

        // deleteVideos returns how many files it removed: 1 the first time, 0 once the file is
        // gone.
        assertEquals(1, MediaUtils.deleteVideos(activity, medias.get(1)));
        assertFalse(older.exists());
        assertEquals(0, MediaUtils.deleteVideos(activity, medias.get(1)));
        assertEquals(1, MediaUtils.scanVideos(activity, folder.getRoot().getPath()).size());
    }

    @Test
    public void aWritableFolderIsMounted() {
        // The path does not exist yet, and a writable temporary folder still reports as mounted.
        String path = new File(folder.getRoot(), "ZZFVideo/deeper").getPath();
        assertEquals(Environment.MEDIA_MOUNTED, StorageUtils.getVolumeState(RuntimeEnvironment.getApplication(), path));
    }
}
