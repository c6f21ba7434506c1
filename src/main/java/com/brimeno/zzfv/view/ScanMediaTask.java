package com.brimeno.zzfv.view;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brimeno.android.utils.MediaUtils;
import com.brimeno.android.vo.MediaInfo;
import com.brimeno.zzfv.MainActivity;
import com.brimeno.zzfv.R;

import java.util.List;

/**
 * Expects params in the order activity, handler, path. The scan result is posted as
 * R.id.media_scanned, but not if the task was cancelled or no handler was given.
 */
class ScanMediaTask extends AsyncTask<Object, Void, List<MediaInfo>> {

		private Handler handler;

		protected List<MediaInfo> scanMedia(Object... params) {
			MainActivity activity = (MainActivity) params[0];
			handler = (Handler) params[1];
			String path = (String) params[2]; 

			return MediaUtils.scanVideos(activity, path);
		}

		protected void deliverResult(List<MediaInfo> medias) {
			if (handler != null && !isCancelled()) {
				Message msg = handler.obtainMessage(R.id.media_scanned, medias);
				handler.sendMessage(msg);
			}
		}

		@Override
		protected List<MediaInfo> doInBackground(Object... params) {
			return scanMedia(params);
		}

		@Override
		protected void onPostExecute(List<MediaInfo> medias) {
			deliverResult(medias);
		}
	}
