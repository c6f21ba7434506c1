/*
 * Implemented by list rows; DownloadCallback calls these only while getDownloadInfo returns the
 * very task it runs.
 */
package com.brimeno.android.download;

import org.xutils.common.Callback;

import java.io.File;

/**
 * A row that shows one download and hears its progress while it shows it.
 */
public interface DownloadViewHolder {
    DownloadInfo getDownloadInfo();

    void onWaiting();

    void onStarted();

    void onLoading(long total, long current);

    void onSuccess(File result);

    void onError(Throwable ex, boolean isOnCallback);

    void onCancelled(Callback.CancelledException cex);
}
