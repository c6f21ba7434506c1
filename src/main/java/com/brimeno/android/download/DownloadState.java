/*
 * Task states, stored by ordinal, so their order is part of the store.
 */
package com.brimeno.android.download;

public enum DownloadState {
    WAITING, STARTED, FINISHED, STOPPED, ERROR
}
