/*
 * Tells whether a download folder can receive files, even before that folder is created.
 */
package com.brimeno.android.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * "mounted" when the volume that holds path takes files: its nearest existing folder is
     * writable. Otherwise the system's state of that folder's volume.
     */
    public static String getVolumeState(Context context, String path) {
        File dir = new File(path);
        // Climbs to the nearest existing ancestor: for "/x/Movies/new" with no "new", it checks
        // "/x/Movies".
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            // A relative path whose parents all run out ends here.
            return Environment.MEDIA_UNMOUNTED;
        }
        return dir.canWrite() ? Environment.MEDIA_MOUNTED : Environment.getExternalStorageState(dir);
    }
}
