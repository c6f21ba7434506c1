/*
 * Runs the main screen: a navigation drawer whose items either swap one of four fragment screens
 * into fragment_container or open downloads, settings, help or an exit prompt, together with a
 * Facebook login header, a badge counting download tasks, and the banner inherited from
 * BaseActivity. onCreate wires the drawer, the item-to-fragment table and the login header before
 * the first selection, which relies on all of them. Links opened with http or https become
 * download tasks; other view links and search intents reach the current fragment as queries.
 * onStart and onStop add and remove the download receiver and ad-config listener in pairs, and ad
 * refreshes are posted through a Handler.
 */
package com.brimeno.zzfv;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.brimeno.android.DownloadActivity;
import com.brimeno.android.conf.AsyncTaskPools;
import com.brimeno.android.connect.AppUpgradeChecker;
import com.brimeno.android.download.DownloadManager;
import com.brimeno.android.download.DownloadService;
import com.brimeno.android.utils.FileUtils;
import com.brimeno.android.utils.StorageUtils;
import com.brimeno.android.widget.BadgeView;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.conf.SettingsConf;
import com.brimeno.zzfv.fb.TaskManager;
import com.brimeno.zzfv.view.BaseFragment;
import com.brimeno.zzfv.view.FriendsFragment;
import com.brimeno.zzfv.view.LibraryFragment;
import com.brimeno.zzfv.view.MyVideosFragment;
import com.brimeno.zzfv.view.PagesFragment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.xutils.ex.DbException;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, MainApplication.AdConfChangedListener {
	
	/**
	 * Keeps two titles: the activity title captured by init, shown while the drawer is open, and
	 * currentTitle for the selected screen, shown once the drawer closes. setTitle only records
	 * the value, which reaches the action bar at the next onDrawerClosed.
	 */
	protected class ActionBarHelper {
		private final ActionBar actionBar;
		private CharSequence title;
		private CharSequence currentTitle;

		public ActionBarHelper() {
			this.actionBar = getSupportActionBar();
		}

		public CharSequence getTitle() {
			return currentTitle;
		}

		public void init() {
			currentTitle = title = MainActivity.this.getTitle();
		}

		public void onDrawerClosed() {
			actionBar.setTitle(currentTitle);
		}

		public void onDrawerOpened() {
			actionBar.setTitle(title);
		}

		public void setTitle(CharSequence title) {
			this.currentTitle = title;
		}
	}

	/**
	 * Maps a drawer item to a fragment class and the position passed to it. createFragment builds
	 * a fresh instance on every call, with that position under the ARGS_POSITION key, and keeps
	 * the latest instance in fragment.
	 */
	protected class FragmentHolder {
		private Class<?> fragmentClass;
		private int argPosition;
		private BaseFragment fragment;

		public FragmentHolder(Class<?> fragmentClass, int argPosition) {
			this.fragmentClass = fragmentClass;
			this.argPosition = argPosition;
		}

		public BaseFragment createFragment() {
			Bundle args = new Bundle(1);
			args.putInt("com.brimeno.zzfv.view.ARGS_POSITION", argPosition);
			BaseFragment fragment = (BaseFragment) Fragment.instantiate(MainActivity.this, fragmentClass.getName(), args);
			this.fragment = fragment;
			return fragment;
		}
	}

	/**
	 * Refreshes the download badge when the download service reports a task change or completion;
	 * onStart registers it for exactly those two actions.
	 */
	private class DownloadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.brimeno.android.download.ACTION_TASK_CHAGED".equals(intent.getAction()) || "com.brimeno.android.download.ACTION_TASK_COMPLETE".equals(intent.getAction())) {
				updateDownloadBadge();
			}
		}
	}

	private SparseArray<FragmentHolder> fragmentHolders;

	private ActionBarHelper actionBarHelper;

	private CallbackManager callbackManager;

	private ProfilePictureView profilePictureView;

	private LoginButton loginButton;

	private AccessTokenTracker accessTokenTracker;

	/**
	 * 0 means no earlier press, so the first back press always shows the hint.
	 */
	private long lastBackPressTime = 0;
	
	private TextView tasksCountView;
	private DownloadBroadcastReceiver downloadReceiver;
	
	private MenuItem selectedMenuItem;
	
	private BadgeView downloadBadge;
	
	private QueryLastTaskTask queryLastTaskTask;
	
	/**
	 * Created along with the activity, so it is bound to that thread's looper; onAdConfRefreshed
	 * posts to it, so initBannerAd runs there rather than on the caller's thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			handleHandlerMessage(msg);
		}
	};
	
	/**
	 * Does nothing until onCreate has found tasksCountView. The BadgeView is made once and reused,
	 * its text is always set to the current count, and it is visible only when that count is above
	 * zero.
	 */
	protected void updateDownloadBadge(){
		if (tasksCountView != null){
			if (downloadBadge == null){
				downloadBadge = new BadgeView(this, tasksCountView);
			}
			DownloadManager manager = DownloadService.getDownloadManager(this);
			int count = manager.getDownloadListCount();
			downloadBadge.setText(String.valueOf(count));
			if (count > 0){
				downloadBadge.show();
			} else {
				downloadBadge.hide();
			}
		}
	}
	
	/**
	 * Turns a shared link into a download task saved under the settings cache path. It shows a
	 * Snackbar and stops when that storage's state isn't "mounted", and does nothing when the link
	 * has no last path segment.
	 */
	protected void handleSharedIntent(Intent intent){
		Uri source = intent.getData();
		
		View v = findViewById(android.R.id.content);
		// check storage
		String dir = new SettingsConf(getApplicationContext()).getCachePath();
		String state = StorageUtils.getVolumeState(MainActivity.this, dir);
		if (!"mounted".equals(state)){
			Snackbar.make(v, R.string.storage_bad, Snackbar.LENGTH_SHORT).show();
		} else {
			// build the file name from the last path segment
			String lastName = source.getLastPathSegment();
			if (!TextUtils.isEmpty(lastName)){
				String ext = FileUtils.getFileExtension(lastName);
				if (TextUtils.isEmpty(ext)){
					// .mp4 is assumed when the name has no extension.
					ext = ".mp4";
				}
				String filePath = FileUtils.getFileNameNoEx(lastName);
				// Splitting on underscores keeps only the second piece when it is non-empty: the
				// stem "123_clip_x" becomes "clip", while "clip", or "clip_" (split drops trailing
				// empty pieces), keeps the whole stem.
				String[] parts = filePath.split("[_]");
				if (parts.length > 1 && !TextUtils.isEmpty(parts[1])){
					filePath = parts[1] + ext;
				} else {
					filePath += ext;
				}
				String uri = source.toString();
				File candidate = new File(dir + "/" + filePath);
				// Returns silently when the resolved file would land outside the cache directory,
				// for example a name that resolves through ".." to a parent.
				if (!isInsideDirectory(new File(dir), candidate)){
					return;
				}
				// FileUtils picks the final file from the candidate, and that file's name is used
				// as the task name.
				final File target = FileUtils.getUniqueFile(candidate);
				final String taskName = target.getName();
				DownloadManager manager = DownloadService.getDownloadManager(this);
				try {
					manager.startDownload(uri, taskName, target.getAbsolutePath(), true, false, true, null);
				} catch (DbException e) {
					Snackbar.make(v, R.string.download_error, Snackbar.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first. The base always gets a
	 * trailing separator, so a sibling such as /cache2 isn't taken as inside /cache. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	protected void handleHandlerMessage(Message msg) {
		// Only ads_conf_refreshed is acted on, by rebuilding the banner; other message ids are
		// ignored.
		switch (msg.what) {
		case R.id.ads_conf_refreshed:
			// only update banner ad
			initBannerAd(LayoutInflater.from(this));
			break;
		default:
			// do nothing
			break;
		}
	}

	@SuppressWarnings("deprecation")
	protected void setupNavigationHeader(NavigationView navigationView) {
		// Creates the callbackManager that onActivityResult uses, so this method must run during
		// onCreate, before any login result can arrive.
		callbackManager = CallbackManager.Factory.create();
		View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
		
		// create profile
		profilePictureView = (ProfilePictureView) headerView.findViewById(R.id.image_user_logo);
		
		loginButton = (LoginButton) headerView.findViewById(R.id.slidemenu_loginout);
		loginButton.setReadPermissions(MainApplication.APP_READ_PERMISSIONS);
		
		accessTokenTracker = new AccessTokenTracker() {
		    @Override
			protected void onCurrentAccessTokenChanged(
		            AccessToken oldAccessToken,
		            AccessToken currentAccessToken) {
		        if (currentAccessToken != null) {
		        	profilePictureView.setProfileId(currentAccessToken.getUserId());
		        } else {
		        	profilePictureView.setProfileId(null);
		        }
		    }
		};
		
		// The picture is set at once from the application's active token; after that the tracker
		// keeps it in step and clears it when the token goes away.
		AccessToken accessToken = MainApplication.getApplication().getActiveToken();
		if (accessToken != null) {
			profilePictureView.setProfileId(accessToken.getUserId());
		}
	}
	
	protected void showHelpPage() {
		new HelpPreference(this).showHelp();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result to the Facebook callback manager first. After a login result, if the
		// user is now logged in, the drawer item that asked for the login is selected again so its
		// screen opens.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
			if (MainApplication.getApplication().isLogedin() && selectedMenuItem != null) {
				onNavigationItemSelected(selectedMenuItem);
			}
		}
	}

	@Override
	public void onAdConfRefreshed() {
		// Only posts a message; handleHandlerMessage rebuilds the banner on the handler's thread.
		handler.sendEmptyMessage(R.id.ads_conf_refreshed);
	}

	@Override
	public void onBackPressed() {
		// Back goes first to the current fragment, then closes an open drawer, and otherwise
		// leaves only on a second press within 2000 ms. A press at 10000 shows the hint and stores
		// the time; one at 11500 (1500 later) exits; one at 12500 (2500 later) shows the hint
		// again and restarts the window.
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment == null || !fragment.onBackPressed()) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					View v = findViewById(android.R.id.content);
					Snackbar.make(v, R.string.press_again, Snackbar.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				} else {
					super.onBackPressed();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Built after setSupportActionBar, so it captures the toolbar and the activity title.
		actionBarHelper = new ActionBarHelper();
		actionBarHelper.init();

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
			this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close) {
			/**
			 * Called when a drawer has settled in a completely closed state.
			 */
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				actionBarHelper.onDrawerClosed();
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				actionBarHelper.onDrawerOpened();
			}
		};
		drawer.addDrawerListener(toggle);
		toggle.syncState();
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		
		MenuItem taskMenu = navigationView.getMenu().findItem(R.id.slidemenu_tasks);
		
		View tasksView = MenuItemCompat.getActionView(taskMenu);
		tasksCountView = (TextView) tasksView.findViewById(android.R.id.text1);
		
		// SparseArray keeps keys sorted, so keyAt(0) below is the smallest of these four resource
		// ids, not necessarily the first appended. Positions 0 to 3 go to the fragments as
		// arguments.
		fragmentHolders = new SparseArray<FragmentHolder>();
		fragmentHolders.append(R.id.slidemenu_library, new FragmentHolder(LibraryFragment.class, 0));
		fragmentHolders.append(R.id.slidemenu_myvideos, new FragmentHolder(MyVideosFragment.class, 1));
		fragmentHolders.append(R.id.slidemenu_pages, new FragmentHolder(PagesFragment.class, 2));
		fragmentHolders.append(R.id.slidemenu_fridends, new FragmentHolder(FriendsFragment.class, 3));
		
		// setup facebook header
		setupNavigationHeader(navigationView);

		TaskManager.sManager.createHandler();

		// Only on a fresh start are the first screen chosen, the last-task query started and the
		// upgrade check run; on recreation the fragment manager restores the fragment that was
		// shown.
		if (savedInstanceState == null) {
			MenuItem menu = navigationView.getMenu().findItem(fragmentHolders.keyAt(0));
			menu.setChecked(true);
			actionBarHelper.setTitle(menu.getTitle());
			onNavigationItemSelected(menu);
			// The drawer starts closed, so this pushes the recorded title to the action bar.
			actionBarHelper.onDrawerClosed();
			
			queryLastTaskTask = new QueryLastTaskTask();
			queryLastTaskTask.executeOnExecutor(AsyncTaskPools.sThreadPoolExecutor, MainActivity.this);
			
			// check for app upgrades
			AppUpgradeChecker upgradeChecker = new AppUpgradeChecker(this, "http://rest.example", DeployConf.getAppId(), false);
			upgradeChecker.checkUpgrade();
		}
		// Runs on every creation, after setContentView has put ad_container in place.
		initBannerAd(LayoutInflater.from(this));
		
		Intent intent = getIntent();
		// Only http and https links from the launching intent become downloads here; onNewIntent
		// also handles other schemes.
		if (Intent.ACTION_VIEW.equals(intent.getAction())){
			Uri source = intent.getData();
			
			if ("http".equalsIgnoreCase(source.getScheme()) || "https".equalsIgnoreCase(source.getScheme())){
				handleSharedIntent(intent);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the tracker that setupNavigationHeader created; BaseActivity's onDestroy has
		// already destroyed the banner.
		accessTokenTracker.stopTracking();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the drawer and the event is consumed; all other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				drawer.openDrawer(GravityCompat.START);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Stored before anything else so that onActivityResult can repeat this selection after a
		// login.
		this.selectedMenuItem = menuItem;
		// Handle navigation view item clicks here.
		int id = menuItem.getItemId();
		if (id == R.id.slidemenu_tasks) {
			Intent intent = new Intent(this, DownloadActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.slidemenu_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == R.id.slidemenu_help) {
			showHelpPage();
		} else if (id == R.id.slidemenu_exit) {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setCancelable(true)
					.setMessage(R.string.confirm_exit)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
							// killProcess ends the whole app process after finish, not just this
							// activity.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			dialog.show();
		} else {
			FragmentHolder holder = fragmentHolders.get(id);
			if (holder != null) {
				BaseFragment fragment = holder.createFragment();
				// A new fragment is built for each selection. If its screen needs a login and
				// nobody is logged in, the Facebook login flow starts and the method returns
				// before the drawer closes, leaving the current screen in place.
				if (fragment.isNeedLogin() && !MainApplication.getApplication().isLogedin()) {
					LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(MainApplication.APP_READ_PERMISSIONS));
					return true;
				}
				// Only a shown fragment updates the stored title, which reaches the action bar
				// when the drawer close below completes.
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
				actionBarHelper.setTitle(menuItem.getTitle());
			}
		}
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Search intents and non-http view links hand a query to the current fragment, and only
		// when one is attached; for view links the query is the link's last path segment. http and
		// https links start a download instead.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (fragment != null && fragment.isAdded()){
				fragment.performQuery(query);
			}
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())){
			// handle download;
			Uri source = intent.getData();
			if ("http".equalsIgnoreCase(source.getScheme()) || "https".equalsIgnoreCase(source.getScheme())){
				handleSharedIntent(intent);
			} else {
				String query = source.getLastPathSegment();
				BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment != null && fragment.isAdded()){
					fragment.performQuery(query);
				}
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Delegates to the shown fragment and returns false when there is none.
		BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null) {
			return fragment.onSearchRequested(); 
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		MainApplication app = (MainApplication) getApplication();
		// Registers this activity as the ad-config listener and registers a fresh download
		// receiver; onStop undoes both, so each onStart is matched by one onStop.
		app.setAdConfChagnedListener(this);
		
		// listen for download task changes
		IntentFilter filter = new IntentFilter("com.brimeno.android.download.ACTION_TASK_CHAGED");
		filter.addAction("com.brimeno.android.download.ACTION_TASK_COMPLETE");
		downloadReceiver = new DownloadBroadcastReceiver();
		registerReceiver(downloadReceiver, filter);
		
		// Refreshed now because changes made while the activity was stopped were not received.
		updateDownloadBadge();
	}

	@Override
	protected void onStop() {
		// stop download service if need
		DownloadManager manager = DownloadService.getDownloadManager(this);
		manager.checkStopService();
		
		super.onStop();
		MainApplication app = (MainApplication) getApplication();
		app.setAdConfChagnedListener(null);
		unregisterReceiver(downloadReceiver);
	}
}
