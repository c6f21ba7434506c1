/*
 * Sets up the app's process-wide services once at startup and then settles which ad provider to
 * use. onCreate stores the static instance, initializes the HTTP and social SDKs, wires the player
 * and ad listener, and installs itself as the default uncaught-exception handler. While
 * DeployConf.adConf is still unconfigured and a network is available, it fetches a remote ad
 * config. Every outcome of that fetch, and the no-fetch case, ends in applyAdConf. applyAdConf
 * updates the shared DeployConf.adConf and may notify the single registered listener.
 */
package com.brimeno.zzfv;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.brimeno.android.VideoPlayerFragment;
import com.brimeno.android.connect.NetworkUtils;
import com.brimeno.rest.vo.ADConf;
import com.brimeno.zzfv.ads.PlayerInterAdListener;
import com.brimeno.zzfv.conf.DeployConf;
import com.brimeno.zzfv.utils.PlaylistPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class MainApplication extends Application implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Called by applyAdConf only when the provider changes to a configured value; the application
	 * holds at most one such listener.
	 */
	public static interface AdConfChangedListener {
		public void onAdConfRefreshed();
	}
	
	public static final String[] APP_READ_PERMISSIONS = { "public_profile",
			"user_friends", "user_likes", "user_videos" };
	
	/**
	 * Holds the handler that was installed before onCreate replaced it with this object, so
	 * uncaughtException can pass crashes on to it.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	private AdConfChangedListener adConfChangedListener;
	
	/**
	 * Assigned at the start of onCreate; both static getters return null before that.
	 */
	private static MainApplication instance;
	
	private PlaylistPlayer player;
	
	/**
	 * A non-null config replaces DeployConf.adConf outright. With null, only a still-unconfigured
	 * provider is changed in place, to ADALL. The listener fires only when the provider ends up
	 * configured and differs from the one held before the call.
	 */
	private void applyAdConf(ADConf adConf) {
		ADConf current = DeployConf.adConf;
		int lastAdProv = current.getAdProvider();
		if (adConf != null) {
			current = adConf;
			DeployConf.adConf = current;
		} else {
			// ADSERVER marks a provider that has not been configured yet
			if (lastAdProv == ADConf.ADSERVER) {
				current.setAdProvider(ADConf.ADALL);
			}
		}
		
		int newAdProv = current.getAdProvider();
		// Example: the provider was ADSERVER and null arrives, so it becomes ADALL and the listener
		// fires. If it was already ADALL and null arrives again, nothing is called.
		if (newAdProv != ADConf.ADSERVER && lastAdProv != newAdProv && adConfChangedListener != null) {
			adConfChangedListener.onAdConfRefreshed();
		}
	}
	
	/**
	 * Returns null for empty text, a top-level value that is not an object, or "success" false.
	 * Missing or mistyped "success", "response" or any of the four provider fields throws
	 * JSONException instead. For example, {"success":false} yields null.
	 */
	private static ADConf parseAdConf(String json) throws JSONException {
		ADConf adConf = null;
		
		if (TextUtils.isEmpty(json)) {
			return adConf;
		}
		
		JSONTokener tokener = new JSONTokener(json);
		Object value = tokener.nextValue();
		if (!(value instanceof JSONObject)) {
			return adConf;
		}
		
		JSONObject jsonObject = (JSONObject)value;
		boolean retValue = jsonObject.getBoolean("success");
		if (!retValue) {
			return adConf;
		}
		
		JSONObject responseValue = jsonObject.getJSONObject("response");
		adConf = new ADConf();
		adConf.setAdProvider(responseValue.getInt("adProvider"));
		adConf.setAdAmazonKey(responseValue.getString("adAmazonKey"));
		adConf.setAdBudizzKey(responseValue.getString("adBudizzKey"));
		adConf.setAdMobKey(responseValue.getString("adMobKey"));
		
		return adConf;
	}
	
	public static MainApplication getApplication() {
		return instance;
	}
	
	/**
	 * Returns the same object as getApplication.
	 */
	public static MainApplication getContext() {
		return instance;
	}
	
	/**
	 * Yields the current token only while it exists and is unexpired; otherwise null.
	 */
	public AccessToken getActiveToken() {
		AccessToken tk = AccessToken.getCurrentAccessToken();
		if (tk == null || tk.isExpired()) {
			return null;
		}
		return tk;
	}
	
	public AdConfChangedListener getAdConfChangedListener() {
		return adConfChangedListener;
	}
	
	public PlaylistPlayer getPlayer() {
		return player;
	}
	
	/**
	 * Performs the same check as getActiveToken but returns only the outcome.
	 */
	public boolean isLogedin() {
		AccessToken tk = AccessToken.getCurrentAccessToken();
		return (tk != null && !tk.isExpired());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		
		// The HTTP library must be initialized here, before x.http() is used further down.
		x.Ext.init(this);
		x.Ext.setDebug(false);
		
		FacebookSdk.sdkInitialize(this); 
		FacebookSdk.setIsDebugEnabled(false);
		
		AppEventsLogger.activateApp(this);
		
		VideoPlayerFragment.setVideoPlayPauseListener(new PlayerInterAdListener());
		
		player = new PlaylistPlayer(this);
		player.registerBroadcastReceiver();
		
		// The previous handler is captured first so that chaining still works after this object
		// takes over.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		// When the provider is already configured or there is no network, applyAdConf(null)
		// settles the config at once without a request.
		if (DeployConf.adConf.getAdProvider() == ADConf.ADSERVER &&
				NetworkUtils.isNetworkAvailable(this)) {
			RequestParams params = new RequestParams("http://rest.service.example/ad/conf");
			params.addQueryStringParameter("appId", DeployConf.getAppId());
			
			x.http().get(params, new Callback.CommonCallback<String>() {
				@Override
				public void onSuccess(String result) {
					// Stays null when parsing throws, so applyAdConf takes its fallback path.
					ADConf adConf = null;
					try {
						adConf = parseAdConf(result);
					} catch (JSONException ex) {
						// a malformed reply falls back to the default configuration
					}
					applyAdConf(adConf);
				}
				
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					// Errors and cancellations resolve like an unusable reply, so the provider
					// never stays ADSERVER after the request ends.
					applyAdConf(null);
				}
				
				@Override
				public void onCancelled(CancelledException cex) {
					applyAdConf(null);
				}
				
				@Override
				public void onFinished() {
					
				}
			});
		} else {
			applyAdConf(null);
		}
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Releases the receiver that onCreate registered on the same player.
		player.unRegisterBroadcastReceiver();
	}
	
	/**
	 * Replaces any earlier listener; passing null stops notifications.
	 */
	public void setAdConfChagnedListener(AdConfChangedListener l) {
		adConfChangedListener = l;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (thread.getName().startsWith("AdWorker")) {
			// Exceptions from AdMob's worker threads are only logged
			Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
		} else if (defaultExceptionHandler != null) {
			defaultExceptionHandler.uncaughtException(thread, ex);
		} else {
			// Reached only when no earlier handler existed; the exception is rethrown wrapped so
			// it is not lost.
			throw new RuntimeException("No default uncaught exception mHandler.", ex);
		}
	}
}
