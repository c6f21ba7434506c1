/*
 * String helpers for paths and file names used when choosing where a download lands: joining
 * parts, splitting off extensions, picking a free name, cleaning characters and guessing a MIME
 * type.
 */
package com.brimeno.android.utils;

import android.webkit.MimeTypeMap;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Joins two parts with exactly one separator between them.
     */
    public static String combinePath(String path1, String path2) {
        // "/a/" and "/b" give "/a/b"; only one slash is trimmed on each side, so "a//" and "b"
        // still give "a//b".
        String head = path1.endsWith("/") ? path1.substring(0, path1.length() - 1) : path1;
        String tail = path2.startsWith("/") ? path2.substring(1) : path2;
        return head + "/" + tail;
    }

    /**
     * The extension of the last path segment with its dot (".mp4"), or "" when it has none.
     */
    public static String getFileExtension(String path) {
        // Works on a bare name or a full path, and a dot in a folder name is ignored; a name like
        // ".nomedia" counts as all extension.
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    public static String getFileNameNoEx(String fileName) {
        String ext = getFileExtension(fileName);
        // Strips only the extension, so a path keeps its folders: "dir/clip.mp4" gives "dir/clip".
        return fileName.substring(0, fileName.length() - ext.length());
    }

    /**
     * The file itself when nothing is there yet, else the first free "name (n).ext" beside it. A name
     * is taken while the file or its partial "<path>.tmp" of a running download exists.
     */
    public static File getUniqueFile(File file) {
        String name = file.getName();
        String ext = getFileExtension(name);
        String base = getFileNameNoEx(name);
        File candidate = file;
        // With "a.mp4" present the loop tries "a (1).mp4", then "a (2).mp4"; every try is built
        // from the original base, so it never yields "a (1) (2)".
        for (int n = 1; candidate.exists() || new File(candidate.getPath() + ".tmp").exists(); n++) {
            candidate = new File(file.getParentFile(), base + " (" + n + ")" + ext);
        }
        return candidate;
    }

    /**
     * Replaces the characters that a file name can't hold with "_".
     */
    public static String processPathChar(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    public static String getMimeType(String path) {
        String ext = getFileExtension(path);
        // ".MP4" is looked up as "mp4"; an empty extension or a lone dot skips the lookup and
        // falls back to octet-stream.
        String type = ext.length() > 1 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase()) : null;
        return type != null ? type : "application/octet-stream";
    }
}
