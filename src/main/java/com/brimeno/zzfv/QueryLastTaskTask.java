/*
 * Runs in the background: it copies the mobile-data and roaming settings into the download manager
 * and asks the manager to check and start its service. The task always reports true; handleResult
 * is an empty hook that runs on the main thread for subclasses to override.
 */
package com.brimeno.zzfv;

import android.content.Context;
import android.os.AsyncTask;

import com.brimeno.android.download.DownloadManager;
import com.brimeno.android.download.DownloadService;
import com.brimeno.zzfv.conf.SettingsConf;

class QueryLastTaskTask extends AsyncTask<Context, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(Context... params) {
		return queryLastTask(params);
	}
	
	protected Boolean queryLastTask(Context... params) {
		// Only the first context is used, so at least one must be passed to execute.
		Context ctx = params[0];
		SettingsConf conf = new SettingsConf(ctx.getApplicationContext());
		DownloadManager dm = DownloadService.getDownloadManager(ctx);
		dm.setOption(conf.isAllowMobile(), conf.isAllowOverroaming());
		
		dm.checkStartService();
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}
	
	protected void handleResult(Boolean result) {
		
	}
}
