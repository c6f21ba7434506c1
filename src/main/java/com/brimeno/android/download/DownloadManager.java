/*
 * Keeps the in-memory task list and the map of running callbacks in step with the xUtils table.
 * The constructor loads every stored row. startDownload stores or reuses a task and issues the
 * HTTP get with a DownloadCallback, and that callback reports back through onDownloadState,
 * updateDownload, onDownloadFinished and onDownloadEnded. A task counts as running exactly while
 * callbacks holds it. checkStartService resumes tasks left WAITING or STARTED, and
 * checkStopService ends the service once no callback remains. Both collections are concurrent
 * types, so several threads can read and change them.
 */
package com.brimeno.android.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.brimeno.android.conf.AsyncTaskPools;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the download tasks through xUtils, keeps them in xUtils' store and tells the screens by
 * broadcast: the task list changed, a task's state changed, a task finished (and left the list), a
 * finished file was scanned.
 */
public final class DownloadManager {

    public static final String ACTION_TASK_CHAGED = "com.brimeno.android.download.ACTION_TASK_CHAGED";
    public static final String ACTION_TASK_STATUS_CHANGED = "com.brimeno.android.download.ACTION_TASK_STATUS_CHANGED";
    public static final String ACTION_TASK_COMPLETE = "com.brimeno.android.download.ACTION_TASK_COMPLETE";
    public static final String ACTION_MEDIASCAN_COMPLETE = "com.brimeno.android.download.ACTION_MEDIASCAN_COMPLETE";
    /**
     * Extra on ACTION_MEDIASCAN_COMPLETE that carries the file's absolute path.
     */
    public static final String EXTRA_FILE_SAVE_PATH = "file_save_path";

    private final Context context;
    private final DbManager db;
    /**
     * Holds the stored tasks; a task leaves the list on removeDownload or when it finishes.
     */
    private final List<DownloadInfo> downloadInfos = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the DownloadInfo object itself, since it defines no equals, so lookups need the
     * instance held in downloadInfos and not a copy.
     */
    private final Map<DownloadInfo, DownloadCallback> callbacks = new ConcurrentHashMap<>();
    /**
     * Both options allow by default; setOption changes them and only isNetworkAllowed reads them.
     */
    private boolean allowMobile = true;
    private boolean allowOverroaming = true;

    DownloadManager(Context context) {
        this.context = context;
        // The store lives in the app's database folder as download.db at version 1; failing to
        // open it or read its rows makes construction throw IllegalStateException.
        DbManager.DaoConfig config = new DbManager.DaoConfig()
                .setDbDir(context.getDatabasePath("download.db").getParentFile())
                .setDbName("download.db")
                .setDbVersion(1);
        try {
            db = x.getDb(config);
            List<DownloadInfo> stored = db.selector(DownloadInfo.class).findAll();
            if (stored != null) {
                downloadInfos.addAll(stored);
            }
        } catch (DbException e) {
            throw new IllegalStateException("The download store can't be opened", e);
        }
    }

    Context getContext() {
        return context;
    }

    private void sendBroadcast(String action) {
        context.sendBroadcast(new Intent(action));
    }

    private DownloadInfo findDownload(String url, String fileSavePath) {
        for (DownloadInfo info : downloadInfos) {
            // A match needs both the url and the absolute save path, so one url saved to two paths
            // makes two tasks.
            if (info.getUrl().equals(url) && info.getFileSavePath().equals(fileSavePath)) {
                return info;
            }
        }
        return null;
    }

    /**
     * No download over a mobile network or while roaming when the options forbid it.
     */
    private boolean isNetworkAllowed() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network counts as allowed, so the task is still handed to the request.
        if (network == null) {
            return true;
        }
        if (!allowMobile && network.getType() == ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // With allowMobile false, a mobile network is refused before this point; any other network
        // is refused here only when it roams and allowOverroaming is false.
        return allowOverroaming || !network.isRoaming();
    }

    /**
     * Stores a new task, or takes the stored one with the same url and path, and starts it unless it
     * runs already or the network options forbid it (it then waits).
     */
    public void startDownload(String url, String label, String savePath, boolean autoResume,
            boolean autoRename, boolean allowScanner, DownloadViewHolder viewHolder) throws DbException {
        // Normalised to the absolute path so findDownload matches the form stored when the task
        // was created.
        String fileSavePath = new File(savePath).getAbsolutePath();
        DownloadInfo info = findDownload(url, fileSavePath);
        // An already running task only has its callback pointed at the new row, and no second
        // request starts.
        if (info != null && callbacks.containsKey(info)) {
            switchViewHolder(info, viewHolder);
            return;
        }
        if (info == null) {
            info = new DownloadInfo();
            info.setUrl(url);
            info.setLabel(label);
            info.setFileSavePath(fileSavePath);
            info.setAutoResume(autoResume);
            info.setAutoRename(autoRename);
            info.setAllowScanner(allowScanner);
            // WAITING is stored before the network check, so a task the options hold back is still
            // picked up later by checkStartService.
            info.setState(DownloadState.WAITING);
            db.saveBindingId(info);
            downloadInfos.add(info);
            sendBroadcast(ACTION_TASK_CHAGED);
        } else {
            // A stored task that was stopped, failed or left waiting is restarted, and only its
            // state column is written here.
            info.setState(DownloadState.WAITING);
            db.update(info, "state");
            sendBroadcast(ACTION_TASK_STATUS_CHANGED);
        }
        if (!isNetworkAllowed()) {
            return;
        }

        DownloadCallback callback = new DownloadCallback(this, info, viewHolder);
        RequestParams params = new RequestParams(url);
        params.setAutoResume(info.isAutoResume());
        params.setAutoRename(info.isAutoRename());
        params.setSaveFilePath(fileSavePath);
        params.setExecutor(AsyncTaskPools.sDownloadExecutor);
        params.setCancelFast(true);
        // The entry goes in before the request starts, so onDownloadEnded's conditional remove
        // finds it even if the request ends quickly.
        callbacks.put(info, callback);
        // The Cancelable is set only after get returns, so a cancel() before then sets the flag
        // alone.
        callback.setCancelable(x.http().get(params, callback));
    }

    public void stopDownload(DownloadInfo info) {
        // Removing first turns onDownloadEnded's conditional remove into a no-op for this callback
        // and lets a later startDownload create a fresh one.
        DownloadCallback callback = callbacks.remove(info);
        if (callback != null) {
            callback.cancel();
        }
        // Only an active task becomes STOPPED, while FINISHED or ERROR stay as they are; the full
        // row is written, keeping the progress reached.
        if (info.getState() == DownloadState.WAITING || info.getState() == DownloadState.STARTED) {
            info.setState(DownloadState.STOPPED);
            updateDownload(info);
            sendBroadcast(ACTION_TASK_STATUS_CHANGED);
        }
    }

    public void removeDownload(DownloadInfo info) throws DbException {
        // Stopping first marks the callback cancelled, so no later event writes the row after the
        // delete.
        stopDownload(info);
        downloadInfos.remove(info);
        db.delete(info);
        sendBroadcast(ACTION_TASK_CHAGED);
    }

    /**
     * Deletes the partial file that xUtils writes beside the target until the download ends.
     */
    public void delTempFile(DownloadInfo info) {
        // The result of delete is ignored, so a missing partial file causes no error.
        new File(info.getFileSavePath() + ".tmp").delete();
    }

    public void switchViewHolder(DownloadInfo info, DownloadViewHolder viewHolder) {
        DownloadCallback callback = callbacks.get(info);
        if (callback != null) {
            callback.setViewHolder(viewHolder);
        }
    }

    public DownloadInfo[] getDownloadInfos() {
        // A snapshot, so later changes to the list don't show in it.
        return downloadInfos.toArray(new DownloadInfo[0]);
    }

    public int getDownloadListCount() {
        return downloadInfos.size();
    }

    public void setOption(boolean allowMobile, boolean allowOverroaming) {
        this.allowMobile = allowMobile;
        this.allowOverroaming = allowOverroaming;
    }

    /**
     * Starts the service and restarts the tasks that were waiting or running when the app last ran.
     */
    public void checkStartService() {
        context.startService(new Intent(context, DownloadService.class));
        for (DownloadInfo info : downloadInfos) {
            DownloadState state = info.getState();
            // A task already in callbacks is left alone; with a null row its events reach no view
            // until switchViewHolder binds one.
            if ((state == DownloadState.WAITING || state == DownloadState.STARTED) && !callbacks.containsKey(info)) {
                try {
                    startDownload(info.getUrl(), info.getLabel(), info.getFileSavePath(), info.isAutoResume(),
                            info.isAutoRename(), info.isAllowScanner(), null);
                } catch (DbException e) {
                    // The ERROR state is set in memory only, and no broadcast is sent.
                    info.setState(DownloadState.ERROR);
                }
            }
        }
    }

    /**
     * Stops the service when no task runs.
     */
    public void checkStopService() {
        if (callbacks.isEmpty()) {
            context.stopService(new Intent(context, DownloadService.class));
        }
    }

    /**
     * Writes every column and is called on each progress event; a store failure is swallowed.
     */
    void updateDownload(DownloadInfo info) {
        try {
            db.update(info);
        } catch (DbException e) {
            // the task goes on; the store catches up on its next change
        }
    }

    void onDownloadState(DownloadInfo info) {
        updateDownload(info);
        sendBroadcast(ACTION_TASK_STATUS_CHANGED);
    }

    void onDownloadEnded(DownloadInfo info, DownloadCallback callback) {
        // The two-argument remove drops the entry only while it still maps to this callback, so a
        // task restarted meanwhile keeps its new one.
        callbacks.remove(info, callback);
    }

    /**
     * A finished task leaves the list; with the scanner on, the file goes to the media scanner and
     * ACTION_MEDIASCAN_COMPLETE follows.
     */
    void onDownloadFinished(DownloadInfo info, DownloadCallback callback) {
        callbacks.remove(info, callback);
        downloadInfos.remove(info);
        try {
            db.update(info);
            db.delete(info);
        } catch (DbException e) {
            // the task stays in the store, finished, and no start runs it again
        }
        sendBroadcast(ACTION_TASK_COMPLETE);
        if (info.isAllowScanner()) {
            File file = new File(info.getFileSavePath());
            // ACTION_MEDIASCAN_COMPLETE is sent right after the scan request, without waiting for
            // the scan to end.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            context.sendBroadcast(new Intent(ACTION_MEDIASCAN_COMPLETE).putExtra(EXTRA_FILE_SAVE_PATH, file.getAbsolutePath()));
        }
    }
}
