/*
 * Finds video files by extension under a folder and describes each as MediaInfo with a stable
 * integer id per path. It also reads length and resolution, deletes files and builds the 4:3
 * thumbnails the loader caches. idOf and getDataPath share the class lock and map ids to paths in
 * both directions, so MediaThumbnailImageLoader can turn a list item's id back into a file. Both
 * maps only grow for the life of the process.
 */
package com.brimeno.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.brimeno.android.vo.MediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MediaUtils {

    /**
     * Compared with the lower-cased extension including its dot, and a file with any other
     * extension is skipped.
     */
    private static final String[] VIDEO_EXTENSIONS = { ".mp4", ".3gp", ".flv", ".mkv", ".avi", ".mov",
            ".wmv", ".webm", ".m4v", ".ts", ".rmvb" };

    /**
     * Ids are handed out per path and kept, so a rescan gives a file the same id: ids are view tags
     * and thumbnail cache keys.
     */
    private static final Map<String, Integer> IDS = new HashMap<>();
    /**
     * The index is the id, so PATHS.get(id) is the inverse of IDS.
     */
    private static final List<String> PATHS = new ArrayList<>();

    private MediaUtils() {
    }

    private static synchronized int idOf(String path) {
        Integer id = IDS.get(path);
        if (id == null) {
            // New ids run 0, 1, 2 in order of first sight, and a deleted file keeps its id and
            // path.
            id = PATHS.size();
            IDS.put(path, id);
            PATHS.add(path);
        }
        return id;
    }

    public static synchronized String getDataPath(int id) {
        // Any id never handed out, including a negative one, gives null.
        return id >= 0 && id < PATHS.size() ? PATHS.get(id) : null;
    }

    private static boolean isVideo(String path) {
        String ext = FileUtils.getFileExtension(path).toLowerCase(Locale.US);
        for (String videoExt : VIDEO_EXTENSIONS) {
            if (videoExt.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    private static void collectVideos(File dir, List<File> videos) {
        // listFiles gives null for a non-folder or an unreadable one, which then adds nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recurses into every subfolder with no depth limit.
                    collectVideos(file, videos);
                } else if (isVideo(file.getName())) {
                    videos.add(file);
                }
            }
        }
    }

    /**
     * The video files under path, newest first, with the length and resolution where the file
     * tells them.
     */
    public static List<MediaInfo> scanVideos(Activity activity, String path) {
        List<File> files = new ArrayList<>();
        collectVideos(new File(path), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Newest first, with equal times falling back to name order so the order is
                // repeatable.
                int byTime = Long.compare(f2.lastModified(), f1.lastModified());
                return byTime != 0 ? byTime : f1.getName().compareTo(f2.getName());
            }
        });

        // Uses the file's modification time in the device's default locale and zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        List<MediaInfo> medias = new ArrayList<>(files.size());
        for (File file : files) {
            MediaInfo info = new MediaInfo();
            // The absolute path is the key, so the same file gets the same id on every scan.
            info.setId(idOf(file.getAbsolutePath()));
            info.setTitle(FileUtils.getFileNameNoEx(file.getName()));
            info.setDataPath(file.getAbsolutePath());
            info.setContentUrl(Uri.fromFile(file).toString());
            info.setTimeDesc(format.format(new Date(file.lastModified())));
            readMetadata(info);
            medias.add(info);
        }
        return medias;
    }

    private static void readMetadata(MediaInfo info) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(info.getDataPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The metadata holds milliseconds and integer division keeps whole seconds, so
                // "125400" becomes 125.
                info.setDuration(Long.parseLong(duration) / 1000);
            }
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width != null && height != null) {
                // Stored as text, so "1920" and "1080" give "1920x1080"; if either is missing, no
                // resolution is set.
                info.setResolution(width + "x" + height);
            }
        } catch (RuntimeException e) {
            // a file the retriever can't read keeps no length and no resolution
        } finally {
            // release always runs, and its own failure is swallowed so it can't replace the
            // outcome.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the video's file and returns how many files went.
     */
    public static int deleteVideos(Context context, MediaInfo info) {
        File file = new File(info.getDataPath());
        // Returns 1 only when a regular file existed and delete succeeded; a folder or a missing
        // file gives 0.
        return file.isFile() && file.delete() ? 1 : 0;
    }

    /**
     * Scales and crops the bitmap to size x 3/4 size (the 4:3 thumbnail), at that JPEG quality.
     */
    public static Bitmap normalizeBitmap(Bitmap bitmap, int size, int quality) {
        int width = size;
        // Integer math, so size 321 gives height 240.
        int height = size * 3 / 4;
        // The larger scale fills both sides, so the image covers the box and the overflow is
        // cropped: 1280x720 into 320x240 takes max(0.25, 0.333), about 427x240.
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Centres the scaled image: x = (320 - 427) / 2, about -53, so equal strips fall off each
        // side.
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The JPEG round trip applies the quality loss to the bitmap kept in memory, and if
        // decoding fails the uncompressed crop is returned.
        cropped.compress(Bitmap.CompressFormat.JPEG, quality, out);
        byte[] jpeg = out.toByteArray();
        Bitmap result = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return result != null ? result : cropped;
    }
}
