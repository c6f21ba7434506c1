/*
 * Fills in missing sizes of a video's quality entries off the main thread, then posts
 * R.id.file_size_got with a MessageHolder to the given handler. Arguments come in the order
 * activity, view, handler, video; the first three are kept in fields for the post step.
 */
package com.brimeno.zzfv.fb;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.brimeno.zzfv.R;
import com.brimeno.zzfv.utils.VideoSizeUtils;
import com.brimeno.zzfv.vo.FBVideoInfo;
import com.brimeno.zzfv.vo.VideoQualityInfo;

class QueryFileSizeTask extends AsyncTask<Object, Void, FBVideoInfo> {

	private View view;
	private Activity activity;
	private Handler handler;

	protected FBVideoInfo queryFileSizes(Object... args) {
        activity = (Activity) args[0];
        view = (View) args[1];
        handler =(Handler) args[2];
        FBVideoInfo videoInfo = (FBVideoInfo) args[3];
        
        if(videoInfo.getQalities() != null) {
        	
        	for(VideoQualityInfo tmpVqi : videoInfo.getQalities()){
        		
        		if(isCancelled()) 
        			break;
        		
        		// Only entries whose size is still negative are queried; cancelling stops the
        		// loop, and the results so far are kept.
        		if(tmpVqi.getSize() < 0 )
        			VideoSizeUtils.requestQualityInfo(tmpVqi);
        	}
        }
        return videoInfo;
	}

	protected void notifyFileSizeGot(FBVideoInfo videoInfo) {
        // No message is sent after cancellation or without an activity or handler.
        if(activity != null && handler != null && !isCancelled()) {
        	Message msg = handler.obtainMessage(R.id.file_size_got);
        	
        	MessageHolder msgHolder = new MessageHolder();
        	msgHolder.mActivity = activity;
        	msgHolder.mProgressView = view;
        	msgHolder.mVideoInfo = videoInfo;
        	
        	msg.obj = msgHolder;
        	handler.sendMessage(msg);
        }
	}

	@Override
	protected FBVideoInfo doInBackground(Object[] params) {
		return queryFileSizes(params);
	}

	@Override
	protected void onPostExecute(FBVideoInfo result) {
		notifyFileSizeGot(result);
	}
}
