/*
 * Coordinates downloading a chosen Facebook video. requestFBVideoDownload starts a
 * QueryFileSizeTask for a video that has qualities, passing it the Activity, a progress view, this
 * manager's Handler and the video. When that Handler receives a file_size_got message, it hides
 * the progress view and opens a dialog listing the video's choices. addDownloadTask writes the
 * selected media into the cache folder through the download service. createHandler has to run
 * before requestFBVideoDownload, since without a Handler the request does nothing; the single
 * shared instance is kept in sManager.
 */
package com.brimeno.zzfv.fb;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.ListView;

import com.brimeno.android.download.DownloadManager;
import com.brimeno.android.download.DownloadService;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.StorageUtils;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.conf.SettingsConf;
import com.brimeno.zzfv.vo.FBVideoInfo;
import com.brimeno.zzfv.vo.VideoQualityInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.xutils.ex.DbException;

@SuppressWarnings("serial")
public final class TaskManager implements Serializable {

	public static final TaskManager sManager = new TaskManager();
	private Handler handler;
	/**
	 * Only one size query runs at a time; a new request cancels the one still running.
	 */
	private QueryFileSizeTask currentSizeTask;

	private TaskManager() {
	}

	private void showChoiceDialog(Activity activity, final FBVideoInfo videoInfo) {
		if (activity == null || activity.isFinishing()) return;
		// Removes : * ? " < > | # and then turns slashes into '-', so "a/b:c?" is shown as "a-bc",
		// cut to at most 25 characters.
		String title = videoInfo.getTitle().replaceAll("[:\\*\\?\"\\<\\>\\|#]", "");
		title = title.replace('\\', '-');
		title = title.replace('/', '-');
		if (title.length() > 25) {
			title = title.substring(0, 25);
		}
		final ListView listView = new ListView(activity);
		final ChoiceItemAdapter adapter = new ChoiceItemAdapter(activity);
		adapter.updateData(videoInfo);
		listView.setAdapter(adapter);
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(title).setView(listView).create();
		// Any selection closes the dialog.
		adapter.setListener(new ChoiceItemAdapter.ChoiceItemSelectedListener() {

			@Override
			public void onSelected(int position, boolean selected) {
				dialog.dismiss();
			}
		});
		if (activity != null && !activity.isFinishing()) {
			try {
				dialog.show();
			} catch (Exception e) {
			}
		}
	}

	public void addDownloadTask(Activity activity, MediaFileMetaData data) {
		String cachePath = new SettingsConf(activity).getCachePath();
		View view = activity.findViewById(android.R.id.content);
		// The storage holding the cache path must be mounted; otherwise only a storage_bad notice
		// is shown.
		if (!Environment.MEDIA_MOUNTED.equals(StorageUtils.getVolumeState(activity, cachePath))) {
			Snackbar.make(view, R.string.storage_bad, Snackbar.LENGTH_SHORT).show();
		} else {
			String fileName = data.getTitle().replace('\\', '-').replace('/', '-');
			// Slashes are replaced first so the title can't add folder levels. The path returned
			// by getUniqueFile is then checked to still lie inside the cache folder.
			File file = FileUtils.getUniqueFile(new File(cachePath + "/" + fileName));
			if (!isInsideFolder(new File(cachePath), file)) {
				Snackbar.make(view, R.string.storage_bad, Snackbar.LENGTH_SHORT).show();
				return;
			}
			String localFileName = file.getName();
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			DownloadManager downloadManager = DownloadService.getDownloadManager(activity);
			try {
				downloadManager.startDownload(data.getUrl(), localFileName, file.getAbsolutePath(), true, false, true, null);
				Snackbar.make(view, R.string.download_task_added, Snackbar.LENGTH_SHORT).show();
			} catch (DbException e) {
				Snackbar.make(view, R.string.download_error, Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The trailing separator keeps a sibling such as "/cache2/x" from matching a base of "/cache";
	 * any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void createHandler() {
		// The no-argument Handler binds to the calling thread's Looper, so createHandler must be
		// called on the UI thread for handleMessage to touch views.
		handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.file_size_got) {
					MessageHolder messageHolder = (MessageHolder) message.obj;
					if (messageHolder != null) {
						messageHolder.mProgressView.setVisibility(View.GONE);
						showChoiceDialog(messageHolder.mActivity, messageHolder.mVideoInfo);
					}
				}
			}
		};
	}

	public void requestFBVideoDownload(Activity activity, View dialogView, FBVideoInfo videoInfo) {
		View view = activity.findViewById(android.R.id.content);
		VideoQualityInfo[] qualities = videoInfo.getQalities();
		if (qualities == null || qualities.length < 1) {
			Snackbar.make(view, R.string.no_video_tips, Snackbar.LENGTH_LONG).show();
		} else {
			if (handler != null) {
				if (currentSizeTask != null && !currentSizeTask.isCancelled()) {
					currentSizeTask.cancel(true);
				}
				// Shows the progress view at once; the handler hides it again when the size
				// message arrives.
				dialogView.setVisibility(View.VISIBLE);
				currentSizeTask = new QueryFileSizeTask();
				currentSizeTask.execute(activity, dialogView, handler, videoInfo);
			}
		}
	}
}
