/*
 * Pairs a row's view holder with media info so one handler message carries both.
 */
package com.brimeno.zzfv.fb;

import com.brimeno.android.vo.MediaInfo;

class DataWrapper {
    public LibraryItemAdapter.ViewHolder holder;
    public MediaInfo info;
}
