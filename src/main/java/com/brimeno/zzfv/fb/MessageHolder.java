/*
 * Bundles activity, progress view and video into one handler Message payload.
 */
package com.brimeno.zzfv.fb;

import android.app.Activity;
import android.view.View;

import com.brimeno.zzfv.vo.FBVideoInfo;

class MessageHolder {
	public Activity mActivity;
	public View mProgressView;
	public FBVideoInfo mVideoInfo;
}
