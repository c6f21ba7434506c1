/*
 * A started, unbound service with no work of its own, so the process holds a running service while
 * tasks go on; the static getDownloadManager hands every caller the same manager.
 */
package com.brimeno.android.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app running while downloads go on, and holds the app's one DownloadManager.
 */
public class DownloadService extends Service {

    private static DownloadManager downloadManager;

    public static synchronized DownloadManager getDownloadManager(Context context) {
        // one manager for each run of the app
        if (downloadManager == null || downloadManager.getContext() != context.getApplicationContext()) {
            downloadManager = new DownloadManager(context.getApplicationContext());
        }
        return downloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system may recreate the service after killing it.
        return START_STICKY;
    }
}
