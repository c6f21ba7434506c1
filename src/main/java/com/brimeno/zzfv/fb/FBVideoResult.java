/*
 * Holds a list of video records, created empty, and an error string.
 */
package com.brimeno.zzfv.fb;

import com.brimeno.zzfv.vo.FBVideoInfo;

import java.util.ArrayList;

public class FBVideoResult {

    public ArrayList<FBVideoInfo> mVideos;
    public String mError;

    public FBVideoResult() {
        mVideos  = new ArrayList<>();
    }
}
