/*
 * A plain xUtils table row for one task. DownloadCallback sets its state, lengths and percent as
 * events arrive, DownloadManager writes the row, and getDownloadStatusDesc turns state and lengths
 * into the text a row shows. The state is stored as its enum ordinal in stateValue, so a new
 * object reads as WAITING until set.
 */
package com.brimeno.android.download;

import android.content.Context;

import com.brimeno.android.R;
import com.brimeno.android.utils.NumberUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A download task as the store keeps it. The progress is a percent.
 */
@Table(name = "download")
public class DownloadInfo {

    /**
     * Zero until saveBindingId binds the generated id; update and delete find the row by it.
     */
    @Column(name = "id", isId = true)
    private long id;

    /**
     * Holds the DownloadState ordinal, so reordering the enum would change what stored rows mean.
     */
    @Column(name = "state")
    private int stateValue;

    @Column(name = "url")
    private String url;

    @Column(name = "label")
    private String label;

    @Column(name = "fileSavePath")
    private String fileSavePath;

    @Column(name = "progress")
    private int progress;

    /**
     * Total bytes as the last progress event reported them, which also fill the status text.
     */
    @Column(name = "fileLength")
    private long fileLength;

    @Column(name = "currentLength")
    private long currentLength;

    /**
     * Copied into RequestParams each time the request starts, as autoRename is.
     */
    @Column(name = "autoResume")
    private boolean autoResume;

    @Column(name = "autoRename")
    private boolean autoRename;

    /**
     * When true, a finished file is handed to the media scanner.
     */
    @Column(name = "allowScanner")
    private boolean allowScanner;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public DownloadState getState() {
        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        return DownloadState.values()[stateValue];
    }

    public void setState(DownloadState state) {
        this.stateValue = state.ordinal();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public boolean isAllowScanner() {
        return allowScanner;
    }

    public void setAllowScanner(boolean allowScanner) {
        this.allowScanner = allowScanner;
    }

    public String getDownloadStatusDesc(Context context) {
        // STARTED fills the format with current and total sizes such as "1.5 MB" and "10.0 MB";
        // WAITING and any unlisted state take the default text.
        switch (getState()) {
        case STARTED:
            return context.getString(R.string.download_started_format,
                    NumberUtils.getSizeDesc(currentLength), NumberUtils.getSizeDesc(fileLength));
        case STOPPED:
            return context.getString(R.string.download_stopped);
        case ERROR:
            return context.getString(R.string.download_error);
        case FINISHED:
            return context.getString(R.string.download_finished);
        default:
            return context.getString(R.string.download_waiting);
        }
    }
}
