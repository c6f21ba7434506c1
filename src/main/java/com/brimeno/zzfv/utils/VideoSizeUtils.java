/*
 * Fills a VideoQualityInfo with the byte size and a file extension for its URL. It sends a
 * synchronous HTTP HEAD request through xUtils and reads the response headers in a request tracker
 * callback. The call blocks the calling thread, with a 10 second connect timeout. An empty URL, a
 * failed request or a status other than 200 or 206 leaves the object unchanged.
 */
package com.brimeno.zzfv.utils;

import android.text.TextUtils;

import com.brimeno.zzfv.vo.VideoQualityInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.http.app.RequestTracker;
import org.xutils.http.request.UriRequest;
import org.xutils.x;

public final class VideoSizeUtils {

	private VideoSizeUtils() {

	}
	
	public static final void requestQualityInfo(final VideoQualityInfo qualityInfo) {
		if(!TextUtils.isEmpty(qualityInfo.getUrl())){
			RequestTracker requestTracker = new RequestTracker() {
				
				@Override
				public void onWaiting(RequestParams params) {
					
				}
				
				@Override
				public void onStart(RequestParams params) {
					
				}
				
				@Override
				public void onSuccess(UriRequest request, Object result) {
					// Stays 0 if reading the status throws, which then fails the check below.
					int responseCode = 0;
					 try {
						responseCode = request.getResponseCode();
					} catch (IOException e) {

					}
					if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL){
						long contentLength = request.getContentLength();
						qualityInfo.setSize(contentLength);
						
						String contentType = request.getResponseHeader("Content-Type");
						if(contentType == null){
							// A missing Content-Type is treated as MP4.
							contentType = "video/mpeg4";
						}
						// Drops parameters, so "video/x-flv; charset=x" becomes "video/x-flv".
						contentType = contentType.split(";")[0].trim();
						
						if("video/mpeg4".equals(contentType)){
							qualityInfo.setFileExt(".mp4");
						}
						else if("video/x-flv".equals(contentType)){
							qualityInfo.setFileExt(".flv");
						}
						else if("application/octet-stream".equals(contentType)){
							qualityInfo.setFileExt(".mp4");
						}

						else if(!TextUtils.isEmpty(contentType)){
							// Other types use their subtype, so "video/webm" gives ".webm".
							int index = contentType.lastIndexOf('/');
							if(index >= 0){
								qualityInfo.setFileExt("."+contentType.substring(index + 1));
							}
						}

						// Fallback when no branch set an extension, such as a blank type, and none
						// was set before.
						if(TextUtils.isEmpty(qualityInfo.getFileExt())){
							qualityInfo.setFileExt(".mp4");
						}
					}
				}
				
				@Override
				public void onRequestCreated(UriRequest request) {
					
				}
				
				@Override
				public void onFinished(UriRequest request) {
					
				}
				
				@Override
				public void onError(UriRequest request, Throwable throwable, boolean isCallbackError) {
					
				}
				
				@Override
				public void onCancelled(UriRequest request) {
				}
				
				@Override
				public void onCache(UriRequest request, Object result) {
					
				}
			};
			RequestParams requestParams = new RequestParams(qualityInfo.getUrl());
			requestParams.setConnectTimeout(10000);
			requestParams.setRequestTracker(requestTracker);
			try {
				// The String result is unused; only the tracker's header handling matters, and all
				// exceptions are swallowed.
				x.http().requestSync(HttpMethod.HEAD, requestParams, String.class);
			} catch (Throwable e) {
				
			}
		}
	}
}
