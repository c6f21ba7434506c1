/*
 * Checks a server for a newer build of the installed app and, if there is one, offers to download
 * and install the APK. checkUpgrade honours the saved check interval unless the check is manual,
 * then sends the installed versionCode to "/apk/check". The JSON reply is parsed into an
 * AppVersion. Background callbacks and the download task post numbered messages to a Handler, and
 * dispatchMessage turns those into dialogs, toasts, progress updates and the install intent on the
 * handler's thread. Toasts for network, storage and "no upgrade found" appear only for manual
 * checks. The chosen interval is kept in default SharedPreferences under "upgrade_interval".
 */
package com.brimeno.android.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.brimeno.android.R;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.client.vo.AppVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AppUpgradeChecker {

	/**
	 * These strings are stored as they are under "upgrade_interval"; "everytime" is the default
	 * when nothing is saved.
	 */
	public static final String UPGRADE_INTERVAL_NONE = "none";
	public static final String UPGRADE_INTERVAL_EVERYTIME = "everytime";
	public static final String UPGRADE_INTERVAL_EVERYDAY = "everyday";

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the checker; every
     * UI change goes through it, whatever thread sent the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AppUpgradeChecker.this.dispatchMessage(msg);
        }
    };

	private Activity activity;
    private DownloadApkTask downloadTask;
    private ProgressDialog progressDialog;
	private String serverUrl;
	private String appId;
	private boolean manualCheck;

	public AppUpgradeChecker(Activity activity, String serverUrl, String appId, boolean manualCheck) {
		this.activity = activity;
		this.serverUrl = serverUrl;
		this.appId = appId;
		this.manualCheck = manualCheck;
	}
	
	/**
	 * An answer that is not a JSON object, or has success false, becomes "no upgrade". A missing
	 * "success", "response" or "needUpgrade" throws JSONException, which the caller also treats as
	 * "no upgrade".
	 */
	private AppVersion parseVersion(String json) throws JSONException {
		JSONTokener jsonTokener = new JSONTokener(json);
		Object obj = jsonTokener.nextValue();
		if (!(obj instanceof JSONObject)) {
			AppVersion version = new AppVersion();
			version.setNeedUpgrade(false);
			return version;
		}
		
		JSONObject rootObject = (JSONObject)obj;
		if (!rootObject.getBoolean("success")) {
			AppVersion version = new AppVersion();
			version.setNeedUpgrade(false);
			return version;
		}
		
		JSONObject mobileObject = rootObject.getJSONObject("response");
		AppVersion version = new AppVersion();
		version.setNeedUpgrade(mobileObject.getBoolean("needUpgrade"));
		if (!version.isNeedUpgrade()) {
			return version;
		}
		
		// Optional fields fall back to false, "", 0 and "". When canDownload is false,
		// startDownload opens the URL in an outside app instead of fetching it.
		version.setCanDownload(mobileObject.has("canDownload") ? mobileObject.getBoolean("canDownload") : false);
		version.setPromptMsg(mobileObject.has("promptMsg") ? mobileObject.getString("promptMsg") : "");
		version.setVersionCode(mobileObject.has("versionCode") ? mobileObject.getInt("versionCode") : 0);
		version.setVersionName(mobileObject.has("versionName") ? mobileObject.getString("versionName") : "");
		
		String downloadUrl = mobileObject.has("downloadUrl") ? mobileObject.getString("downloadUrl") : "";
		// A relative path is made absolute against the server, e.g. "/files/app.apk" becomes
		// serverUrl + "/files/app.apk".
		if (downloadUrl.startsWith("/")) {
			downloadUrl = serverUrl + downloadUrl;
		}
		version.setDownloadUrl(downloadUrl);
		
		return version;
	}
	
	/**
	 * Stores the current time in milliseconds; the "everyday" rule in checkUpgrade compares its
	 * calendar day with today's.
	 */
	private void saveLastCheckTime() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		Calendar calendar = Calendar.getInstance();
		preferences.edit().putLong("last_checktime", calendar.getTimeInMillis()).commit();
	}

    /**
     * Message codes: 1 is a check result, 2 is no external storage, 3 is a download failure, 4 is
     * progress in arg1, and 5 is the downloaded file.
     */
    protected void dispatchMessage(Message msg) {
        // Messages that arrive after the activity starts finishing are dropped, so no dialog or
        // toast is shown for a closing screen.
        if (activity.isFinishing()) return;
        switch (msg.what) {
            case 1:
                AppVersion version = (AppVersion) msg.obj;
                if (!version.isNeedUpgrade()) {
                    if (manualCheck) {
                        String message = activity.getString(R.string.no_upgrade_found);
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    showUpgradeDialog(version);
                }
                break;
            case 2:
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(activity, R.string.app_upgrade_storage_bad, Toast.LENGTH_LONG).show();
                break;
            case 3:
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                Toast.makeText(activity, R.string.app_upgrade_download_error, Toast.LENGTH_LONG).show();
                break;
            // Progress only reaches the dialog while it is showing; once the user cancels, later
            // updates are ignored.
            case 4:
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.setProgress(msg.arg1);
                break;
            case 5:
                File file = (File) msg.obj;
                // The install intent is only sent if the file is still there; a cancelled download
                // deletes its file.
                if (file.exists()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }

                    // Passes the downloaded file to the system package installer through its APK
                    // MIME type.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    activity.startActivity(intent);
                }
                break;
        }
    }

    /**
     * Shows three choices: download now, remind later (just closes), or never prompt again, which
     * saves the "none" interval.
     */
    protected void showUpgradeDialog(final AppVersion version) {
        if (!activity.isFinishing()) {
            String message = version.getPromptMsg();
            // With no promptMsg from the server, the message is built from a format resource and
            // the version name.
            if (TextUtils.isEmpty(message)) message = activity.getString(R.string.app_upgrade_info_format, version.getVersionName());
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_upgrade_title).setMessage(message)
                    .setPositiveButton(R.string.app_update_button_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startDownload(version);
                        }
                    })
                    .setNeutralButton(R.string.app_upgrade_later_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.app_upgrade_notprompt_text, new DialogInterface.OnClickListener() {
                        // Only automatic checks read the saved interval; manual checks still run
                        // after this.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            saveCheckInterval(AppUpgradeChecker.UPGRADE_INTERVAL_NONE);
                            Toast.makeText(activity, R.string.app_upgrade_disabled_text, Toast.LENGTH_LONG).show();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Either hands the URL to an outside activity or, when direct download is allowed and storage
     * is mounted, shows a cancelable progress dialog and starts DownloadApkTask on the shared
     * download executor.
     */
    protected void startDownload(AppVersion version) {
        if (!version.isCanDownload()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(version.getDownloadUrl()));
            // With no app to open the URL, a download-error toast is shown instead of the
            // exception escaping.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.app_upgrade_download_error, Toast.LENGTH_LONG).show();
            }
            return;
        }

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            if (manualCheck) {
                Toast.makeText(activity, R.string.app_upgrade_no_storage_error, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Any earlier progress dialog is dismissed first, so only one stays on screen.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(R.string.app_downloading_text);
        // Cancelling the dialog interrupts the task; downloadFile checks isCancelled after each
        // write and stops.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (downloadTask != null && !downloadTask.isCancelled()) {
                    downloadTask.cancel(true);
                }
            }
        });
        progressDialog.show();

        // An earlier unfinished download is cancelled so two tasks never write the same target
        // file.
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancel(true);
        }
        downloadTask = new DownloadApkTask();
        downloadTask.executeOnExecutor(AsyncTaskPools.sDownloadExecutor, version);
    }
	
	/**
	 * Returns quietly when there is no network, when the interval is "none", when an "everyday"
	 * check already ran today, or when the package's own info can't be read. Otherwise it makes an
	 * async GET whose success posts message 1.
	 */
	public void checkUpgrade() {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			if (manualCheck) {
				Toast.makeText(activity, R.string.app_upgrade_no_network_error, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (!manualCheck) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
			String upgradeIntervel = preferences.getString("upgrade_interval", AppUpgradeChecker.UPGRADE_INTERVAL_EVERYTIME);
			if (AppUpgradeChecker.UPGRADE_INTERVAL_NONE.equals(upgradeIntervel)) {
				return;
			}
			if (AppUpgradeChecker.UPGRADE_INTERVAL_EVERYDAY.equals(upgradeIntervel)) {
				Calendar calendar = Calendar.getInstance();
				// The fallback is "now minus one day", so with no saved time the day comparison
				// below fails and the first check goes ahead.
				calendar.add(Calendar.DAY_OF_MONTH, -1);
				calendar.setTimeInMillis(preferences.getLong("last_checktime", calendar.getTimeInMillis()));
				int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
				int year = calendar.get(Calendar.YEAR);
				calendar = Calendar.getInstance();
				// Example: last check at 09:00 today and now 18:00 today gives the same day and
				// year, so it returns; a check from yesterday does not.
				if (dayOfYear == calendar.get(Calendar.DAY_OF_YEAR) && year == calendar.get(Calendar.YEAR)) {
					return;
				}
			}
		}
		
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}

        HttpManager httpManager = x.http();
		RequestParams params = new RequestParams(serverUrl + "/apk/check");
		params.addQueryStringParameter("appId", appId);
		// The server decides whether an upgrade is needed from the installed versionCode sent
		// here.
		params.addQueryStringParameter("version", "" + packageInfo.versionCode);
        httpManager.get(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                AppVersion version;
                // An empty body and an unparseable body both count as "no upgrade", and the check
                // time is still saved.
                if ("".equals(result)) {
                    version = new AppVersion();
                    version.setNeedUpgrade(false);
                } else {
                    try {
                        version = parseVersion(result);
                    } catch (JSONException e) {
                        version = new AppVersion();
                        version.setNeedUpgrade(false);
                    }
                }
                doFinish(version);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (manualCheck) {
                    Toast.makeText(activity, R.string.app_upgrade_no_network_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }

            // Saves the check time and passes the result to the handler thread as message 1.
            protected void doFinish(AppVersion version) {
                saveLastCheckTime();
                Message msg = handler.obtainMessage(1, version);
                handler.sendMessage(msg);
            }
        });

	}
	
	public String getCheckInterval() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getString("upgrade_interval", AppUpgradeChecker.UPGRADE_INTERVAL_EVERYTIME);
	}
	
	/**
	 * None maps to 0 and everytime to 1; any other stored string, including an unknown one, maps
	 * to 2.
	 */
	public int getCheckIntervalIndex() {
		String interval = getCheckInterval();
		if (AppUpgradeChecker.UPGRADE_INTERVAL_NONE.equals(interval)) {
			return 0;
		} else if (AppUpgradeChecker.UPGRADE_INTERVAL_EVERYTIME.equals(interval)) {
			return 1;
		} else {
			return 2;
		}
	}
	
	/**
	 * Returns false for an index outside 0 to 2 without writing anything; the result of commit is
	 * returned otherwise.
	 */
	public boolean saveCheckInterval(int intervalIndex) {
		String interval = null;
		if (intervalIndex == 0) {
			interval = AppUpgradeChecker.UPGRADE_INTERVAL_NONE;
		} else if (intervalIndex == 1) {
			interval = AppUpgradeChecker.UPGRADE_INTERVAL_EVERYTIME;
		} else if (intervalIndex == 2) {
			interval = AppUpgradeChecker.UPGRADE_INTERVAL_EVERYDAY;
		} else {
			return false;
		}
		
		return saveCheckInterval(interval);
	}
	
	public boolean saveCheckInterval(String interval) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.edit().putString("upgrade_interval", interval).commit();
	}

    /**
     * Downloads the APK on a pool thread, sends progress as message 4 and the finished file as
     * message 5, and deletes the file when it is cancelled.
     */
    private class DownloadApkTask extends AsyncTask<AppVersion, Integer, File> {

        @Override
        protected File doInBackground(AppVersion... params) {
            AppVersion version = params[0];
            try {
                // Any failure during the download becomes message 3 and a null result.
                return downloadFile(version.getDownloadUrl());
            } catch (Exception e) {
                handler.sendEmptyMessage(3);
            }
            return null;
        }

        @Override
        protected void onPostExecute(File result) {
            // Null means an error or storage message was already sent, so there is nothing more to
            // do.
            if (result == null) return;
            if (isCancelled()) {
                result.delete();
                return;
            }

            Message msg = handler.obtainMessage(5, result);
            handler.sendMessage(msg);
        }

        @Override
        protected void onCancelled(File result) {
            // AsyncTask calls this instead of onPostExecute after cancel, so a partly written file
            // is removed here.
            if (result != null) result.delete();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Sends the percentage in arg1 so the handler thread can update the dialog.
            Message msg = handler.obtainMessage(4, values[0], 0);
            handler.sendMessage(msg);
        }

        /**
         * Writes the response into a fixed file in the public Downloads folder, replacing any
         * earlier copy; returns null without writing when storage is not mounted.
         */
        private File downloadFile(String downloadUrl) throws IOException {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                handler.sendEmptyMessage(2);
                return null;
            }

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = null;

            URL url = new URL(downloadUrl);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                urlConnection.connect();
                // getContentLength gives -1 when the server sends no length; the progress formula
                // below then reports 0 until the final 100.
                int fileLength = urlConnection.getContentLength();
                inputStream = urlConnection.getInputStream();
                file = new File(FileUtils.combinePath(downloadDir.getAbsolutePath(), "brimeno_upgrade.apk"));
                if (file.exists()) {
                    file.delete();
                }
                fileOutputStream = new FileOutputStream(file);

                byte data[] = new byte[8192];
                int total = 0, count = 0, progress = 0;
                while (true) {
                    // Progress is published for every read, including the final end-of-stream read.
                    count = inputStream.read(data, 0, data.length);
                    total += count;
                    // Multiplying in long avoids int overflow on large files; e.g. 4,194,304 of
                    // 8,388,608 bytes gives 50.
                    progress = fileLength > 0 ? (int) (total * 100L / fileLength) : 0;
                    publishProgress(progress);
                    if (count < 1) break;
                    fileOutputStream.write(data, 0, count);
                    // Checked after every write, so a cancel stops the copy within one 8 KB
                    // buffer.
                    if (isCancelled()) break;
                }

                // The last 100 is sent only for a download that was not cancelled.
                if (!isCancelled()) {
                    progress = 100;
                    publishProgress(progress);
                }
            } finally {
                // Streams and connection are released on every path, including when a read or
                // write throws.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                urlConnection.disconnect();
            }

            return file;
        }
    }
}
