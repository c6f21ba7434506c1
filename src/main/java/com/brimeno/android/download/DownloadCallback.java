/*
 * Receives the events of one xUtils GET, writes each into the shared DownloadInfo, reports it to
 * DownloadManager, then passes it to the bound row. The cancelled flag, set by cancel from
 * stopDownload, makes every later event except onFinished return at once. onFinished always
 * reaches the manager so it can drop its map entry, and setViewHolder rebinds the row when the
 * list recycles it.
 */
package com.brimeno.android.download;

import org.xutils.common.Callback;

import java.io.File;

/**
 * xUtils' callback for one running task: keeps its state and progress and tells the row that shows
 * the task, if any.
 */
class DownloadCallback implements Callback.ProgressCallback<File> {

    private final DownloadManager manager;
    private final DownloadInfo info;
    /**
     * Null when no screen shows the task, and replaced through setViewHolder.
     */
    private DownloadViewHolder viewHolder;
    private Callback.Cancelable cancelable;
    /**
     * Volatile, so a cancel made on one thread is seen by events arriving on another.
     */
    private volatile boolean cancelled;

    DownloadCallback(DownloadManager manager, DownloadInfo info, DownloadViewHolder viewHolder) {
        this.manager = manager;
        this.info = info;
        this.viewHolder = viewHolder;
    }

    void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    void setViewHolder(DownloadViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }

    /**
     * The row only while it still shows this task; a stopped task's late events reach nobody.
     */
    private DownloadViewHolder holder() {
        DownloadViewHolder holder = viewHolder;
        // A recycled row that now shows another task fails the identity check and is skipped.
        return !cancelled && holder != null && holder.getDownloadInfo() == info ? holder : null;
    }

    void cancel() {
        cancelled = true;
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public void onWaiting() {
        if (cancelled) {
            return;
        }
        info.setState(DownloadState.WAITING);
        manager.onDownloadState(info);
        if (holder() != null) {
            holder().onWaiting();
        }
    }

    @Override
    public void onStarted() {
        if (cancelled) {
            return;
        }
        info.setState(DownloadState.STARTED);
        manager.onDownloadState(info);
        if (holder() != null) {
            holder().onStarted();
        }
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Events with isDownloading false are skipped.
        if (cancelled || !isDownloading) {
            return;
        }
        info.setState(DownloadState.STARTED);
        info.setFileLength(total);
        info.setCurrentLength(current);
        // Integer percent: 512 of 2048 bytes gives 25, and an unknown or zero total gives 0.
        info.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
        // Uses updateDownload rather than onDownloadState, so progress is stored without a
        // broadcast on every tick.
        manager.updateDownload(info);
        if (holder() != null) {
            holder().onLoading(total, current);
        }
    }

    @Override
    public void onSuccess(File result) {
        if (cancelled) {
            return;
        }
        info.setState(DownloadState.FINISHED);
        info.setProgress(100);
        // Makes the row show the full size even when the last progress event fell short of it.
        info.setCurrentLength(info.getFileLength());
        manager.onDownloadFinished(info, this);
        if (holder() != null) {
            holder().onSuccess(result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        if (cancelled) {
            return;
        }
        info.setState(DownloadState.ERROR);
        manager.onDownloadState(info);
        if (holder() != null) {
            holder().onError(ex, isOnCallback);
        }
    }

    @Override
    public void onCancelled(CancelledException cex) {
        // stopDownload has marked the task stopped already
    }

    @Override
    public void onFinished() {
        // Runs even after cancel, so the manager always gets the chance to clear this callback's
        // entry.
        manager.onDownloadEnded(info, this);
    }
}
