/*
 * Plays a list of videos in a separate player app. It launches the player's activity with one
 * video at a time and listens for the broadcasts the player sends back about that video. play or
 * playUrl stores the activity and the video array, and registerBroadcastReceiver must be called
 * for the receiver to get events. On start, stop, completion, next and previous, the receiver
 * saves the playback position, ends the player process and launches the neighbouring video. index
 * and videos are shared between the launch methods and the receiver, and reset empties them when a
 * session ends.
 */
package com.brimeno.zzfv.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.vo.IVideo;
import com.brimeno.android.vo.Video;
import com.brimeno.zzfv.R;
import com.brimeno.zzfv.ads.AdMobInterAd;
import com.brimeno.zzfv.ads.InterAdSupport;
import com.brimeno.zzfv.conf.DeployConf;

import java.util.ArrayList;
import java.util.List;

public class PlaylistPlayer {

	/**
	 * Created once in the constructor, so register and unregister act on the same instance.
	 */
	private PlayerBroadcastReceiver receiver;

	/**
	 * Starts as an empty array rather than null, so the length checks in playIndex and the
	 * receiver work before any play call.
	 */
	private IVideo[] videos = new IVideo[0];
	private int index = 0;
	private Context context;
	/**
	 * Set by play or playUrl; while it is null, playIndex starts nothing.
	 */
	private Activity activity;
	
	/**
	 * Opens the install URL from DeployConf with ACTION_VIEW. The new-task flag lets a
	 * non-activity context start it, and any failure to start is swallowed.
	 */
	public static void installZZPlayer(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(Uri.parse(DeployConf.getZZPlayerIntallUrl()));
			context.startActivity(intent);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true only when the player package is present with a versionCode of at least
	 * DeployConf.ZZPLAYER_MINVERSION, so an older install counts as not installed.
	 */
	public static boolean isZZPlayerIntstalled(Context context) {
		boolean installed = false;
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo packageInfo = packages.get(i);
				boolean isZZPlayer = "com.brimeno.zzplayer".equals(packageInfo.packageName);
				if(isZZPlayer){
					if(packageInfo.versionCode >= DeployConf.ZZPLAYER_MINVERSION){
						installed = true;
					}
					// Package names are unique, so the scan stops at the first match whether or
					// not its version passed.
					break;
				}
			}
		}
		return installed;
	}
	
	/**
	 * Only the positive button leads to installZZPlayer; the negative button and cancelling just
	 * close the dialog.
	 */
	public static void promptForDownloadZZPlayer(final Activity activity) {
		AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.dialog_download_zzplayer_title).setCancelable(true)
				.setMessage(R.string.dialog_download_zzplayer_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PlaylistPlayer.installZZPlayer(activity);
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}
	
	public PlaylistPlayer(Context context) {
		this.context = context;
		receiver = new PlayerBroadcastReceiver();
	}

	/**
	 * Asks the player app's media-scan service to scan these directories; a failure to start the
	 * service is ignored.
	 */
	public static void scanDirectories(Context context, String[] directories){
		Intent scan = new Intent("com.brimeno.zzplayer.ACTION_SCAN_MEDIA").putExtra("com.brimeno.android.EXTRA_DIRECTORIES", directories);
		try {
			context.startService(scan);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Same as scanDirectories for one file, adding its MIME type from FileUtils.
	 */
	public static void scanFile(Context context, String file){
		Intent scan = new Intent("com.brimeno.zzplayer.ACTION_SCAN_MEDIA").putExtra("com.brimeno.android.EXTRA_FILE_PATH", file).putExtra("com.brimeno.android.EXTRA_MIME_TYPE", FileUtils.getMimeType(file));
		try {
			context.startService(scan);
		} catch (Exception e) {
			
		}
	}
	
	protected void playNext() {
		// Wraps around: with 3 videos and index 2, the next index is 0.
		int indexTo = index < videos.length - 1 ? index + 1 : 0;
		playIndex(indexTo);
	}

	/**
	 * Kills the process with the given pid, then blocks until it leaves the running list or the
	 * wait gives up.
	 */
	protected void killProcess(int processId) {
		android.os.Process.killProcess(processId);
		awaitProcessExit(processId);
	}

	protected void playPrevious() {
		// Wraps backwards: from index 0 with 3 videos, it goes to index 2.
		int indexTo = index > 0 ? index - 1 : videos.length - 1;
		playIndex(indexTo);
	}

	/**
	 * Polls at most 50 times with a 1 ms sleep between polls, so it returns after about 50 ms plus
	 * lookup time even if the process is still listed. Interrupts are ignored and polling goes on.
	 */
	protected void awaitProcessExit(int processId) {
		int count = 0;
		while (count < 50 && isProcessRunning(processId)) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
			count++;
		}
	}

	/**
	 * True when any entry in ActivityManager's running app process list has the given pid.
	 */
	protected boolean isProcessRunning(int processId) {
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

		for (int i = 0; i < processes.size(); i++) {
			ActivityManager.RunningAppProcessInfo process = processes.get(i);
			if (process.pid == processId) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Out-of-range indexes are ignored and leave index unchanged. When the activity is null or
	 * finishing, index is still updated but nothing is launched.
	 */
	protected void playIndex(int indexTo) {
		if (indexTo >= 0 && indexTo < videos.length) {
			index = indexTo;
			IVideo video = videos[index];
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName("com.brimeno.zzplayer", "com.brimeno.zzplayer.view.VitamioPlayerActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(video.getUrl()));
			// The receiver compares this caller id to decide which broadcasts belong to this app.
			intent.putExtra("com.brimeno.android.EXTRA_CALLER", DeployConf.getAppId());
			intent.putExtra("com.brimeno.android.EXTRA_NOTIFY", true);
			intent.putExtra("com.brimeno.android.EXTRA_TITLE", video.getTitle());
			intent.putExtra("com.brimeno.android.EXTRA_ISPLAYLIST", videos.length > 1);
			intent.putExtra("com.brimeno.android.EXTRA_ISFIRST", index == 0);
			intent.putExtra("com.brimeno.android.EXTRA_POSITION", video.getPosition());
			if (activity != null && !activity.isFinishing()) {
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Rotates the array so the chosen item comes first, then plays it. For 4 videos and indexFrom
	 * 2, the order becomes 2,3,0,1, and index 0 maps to original item 2. indexFrom is expected to
	 * be from 0 to videos.length.
	 */
	public void play(Activity activity, IVideo[] videos, int indexFrom) {
		this.activity = activity;
		List<IVideo> videoList = new ArrayList<IVideo>(videos.length);
		for (int i = indexFrom; i < videos.length; i++) {
			videoList.add(videos[i]);
		}
		for (int i = 0; i < indexFrom; i++) {
			videoList.add(videos[i]);
		}
		this.videos = videoList.toArray(new IVideo[] {});
		playIndex(0);
	}

	/**
	 * Wraps the URL in a one-item list starting at position 0 and sends the same extras as
	 * playIndex, so receiver events update that item's position.
	 */
	public void playUrl(Activity activity, String url, String title) {
		this.activity = activity;
		if (!this.activity.isFinishing()) {
			Video video = new Video();
			video.setPosition(0L);
			video.setTime(System.currentTimeMillis());
			video.setTitle(title);
			video.setUrl(url);
			index = 0;
			videos = new IVideo[] { video };
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName("com.brimeno.zzplayer", "com.brimeno.zzplayer.view.VitamioPlayerActivity"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(video.getUrl()));
			intent.putExtra("com.brimeno.android.EXTRA_NOTIFY", true);
			intent.putExtra("com.brimeno.android.EXTRA_CALLER", DeployConf.getAppId());
			intent.putExtra("com.brimeno.android.EXTRA_TITLE", video.getTitle());
			intent.putExtra("com.brimeno.android.EXTRA_ISPLAYLIST", videos.length > 1);
			intent.putExtra("com.brimeno.android.EXTRA_ISFIRST", index == 0);
			intent.putExtra("com.brimeno.android.EXTRA_POSITION", video.getPosition());
			activity.startActivity(intent);
		}
	}

	/**
	 * Must be paired with unRegisterBroadcastReceiver on the same context.
	 */
	public void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("com.brimeno.android.ACTION_VIDEO_PLAYER");
		context.registerReceiver(receiver, filter);
	}

	/**
	 * With the list empty, later position saves are skipped and playNext or playPrevious land on
	 * an out-of-range index that playIndex ignores.
	 */
	public void reset() {
		index = 0;
		videos = new IVideo[] {};
	}

	public void unRegisterBroadcastReceiver() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * As an inner class, it reads and changes the outer index, videos and activity.
	 */
	private class PlayerBroadcastReceiver extends BroadcastReceiver {

		private InterAdSupport interAd;
		
		/**
		 * Each call replaces any earlier ad object. Without a live activity, the new ad is never
		 * loaded.
		 */
		protected void loadInterAd(){
			interAd = new AdMobInterAd();
			if (activity != null && !activity.isFinishing()) {
				interAd.loadAd(activity, DeployConf.adConf);
			}
		}
		
		/**
		 * Does nothing if loadInterAd never ran.
		 */
		protected void showInterAd(){
			if (interAd != null) {
				interAd.showAd();
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.brimeno.android.ACTION_VIDEO_PLAYER".equals(intent.getAction())) {
				int flags = intent.getIntExtra("com.brimeno.android.EXTRA_FLAGS", 0);
				int processId = intent.getIntExtra("com.brimeno.android.EXTRA_PID", 0);
				String caller = intent.getStringExtra("com.brimeno.android.EXTRA_CALLER");
				if (TextUtils.equals(caller, DeployConf.getAppId())) {
					switch (flags) {
					// player started
					case 1:
						// Only the first item starting loads an ad; that ad is shown when playback
						// stops or the list ends.
						if (index < 1) {
							loadInterAd();
						}
						break;
					// playback completed: continue with the next video or stop
					case 7:
						killProcess(processId);
						// Guards against a broadcast arriving after reset has emptied the list.
						if (index >= 0 && index < videos.length) {
							long position = intent.getLongExtra("com.brimeno.android.EXTRA_POSITION", 0);
							IVideo video = videos[index];
							video.setPosition(position);
						}
						// Completion never wraps: after the last item, the ad is shown and the
						// list is cleared, whereas the next case goes back to the first item.
						if (index < videos.length - 1) {
							playNext();
						} else {
							showInterAd();
							reset();
						}
						break;
					// playback error
					case 8:
						Toast.makeText(context, context.getString(R.string.error_play_video), Toast.LENGTH_LONG).show();
						break;
					// next requested
					case 5:
						killProcess(processId);
						if (index >= 0 && index < videos.length) {
							long position = intent.getLongExtra("com.brimeno.android.EXTRA_POSITION", 0);
							IVideo video = videos[index];
							video.setPosition(position);
						}
						playNext();
						break;
					// previous requested
					case 6:
						killProcess(processId);
						if (index >= 0 && index < videos.length) {
							long position = intent.getLongExtra("com.brimeno.android.EXTRA_POSITION", 0);
							IVideo video = videos[index];
							video.setPosition(position);
						}
						playPrevious();
						break;
					// player stopped
					case 2:
						killProcess(processId);
						if (index >= 0 && index < videos.length) {
							long position = intent.getLongExtra("com.brimeno.android.EXTRA_POSITION", 0);
							IVideo video = videos[index];
							video.setPosition(position);
						}
						// A stop ends the session just as completing the last item does.
						showInterAd();
						reset();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
