/*
 * Shows a help page from the app's assets in a dialog, choosing the copy that matches the current
 * locale. showHelp picks the asset folder, and readAsset loads that folder's help.html and fills
 * in the version and store placeholders. The result is rendered in a WebView inside an
 * AlertDialog. The constructor's context supplies the assets, the package info and the dialog, so
 * it must be one that can show dialogs.
 */
package com.brimeno.zzfv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.brimeno.zzfv.conf.DeployConf;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class HelpPreference {
	
	private Context context;

	public HelpPreference(Context context) {
		this.context = context;
	}

	/**
	 * Reads a whole asset as UTF-8 text in 1024-char chunks and closes the reader even when
	 * reading fails. It then replaces every {app_version} with the installed version name and
	 * every {app_store} with the store URL from DeployConf. An IOException from opening or reading
	 * goes to the caller.
	 */
	private String readAsset(String name) throws IOException {
		AssetManager assets = context.getAssets();
		StringBuilder buf = new StringBuilder();
		char[] cs = new char[1024];
		InputStreamReader in = new InputStreamReader(assets.open(name), "UTF-8");
		try {
			int len;
			while ((len = in.read(cs, 0, cs.length)) >= 1) {
				buf.append(cs, 0, len);
			}
		} finally {
			in.close();
		}
		// Used only when looking up this package fails.
		String versionName = "1.0.0";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return buf.toString().replace("{app_version}", versionName).replace("{app_store}", DeployConf.getStoreUrl());
	}

	public boolean showHelp() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View container = inflater.inflate(R.layout.prefer_html_message, null);
		WebView messageText = (WebView) container.findViewById(android.R.id.message);

		// Looks for an asset folder for the full locale, then for the language alone, then falls
		// back to the asset root: with fr_CA it tries folder fr_CA, then fr, then plain help.html.
		// A folder counts as present only when listing it yields at least one entry, and a listing
		// error counts as empty.
		String language = Locale.getDefault().getLanguage();
		String languageCountry = language + "_" + Locale.getDefault().getCountry();
		AssetManager assets = context.getAssets();

		String[] contents;
		try {
			contents = assets.list(languageCountry);
		} catch (IOException e) {
			contents = new String[0];
		}
		if (contents.length < 1) {
			languageCountry = language;
			try {
				contents = assets.list(languageCountry);
			} catch (IOException e) {
				contents = new String[0];
			}
			if (contents.length < 1) {
				languageCountry = "";
			}
		}

		// baseUrl points at the chosen folder, so relative links and images in the HTML resolve
		// inside it.
		final String baseUrl = (TextUtils.isEmpty(languageCountry) ? "file:///android_asset/" : "file:///android_asset/" + languageCountry + "/");
		final String assetName = TextUtils.isEmpty(languageCountry) ? "help.html" : (languageCountry + "/help.html");

		String configContent = "";
		try {
			configContent = readAsset(assetName);
		} catch (IOException e) {
		}
		// When the file can't be read or is empty, no dialog is shown; the method still returns
		// true, as it does on every path.
		if (TextUtils.isEmpty(configContent)) {
			return true;
		}
		messageText.loadDataWithBaseURL(baseUrl, configContent, "text/html", "UTF-8", null);

		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.action_help)
			.setCancelable(true)
			.setView(container).create();
		dialog.show();
		return true;
	}
}
