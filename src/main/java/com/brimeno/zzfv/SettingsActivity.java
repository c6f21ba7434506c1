/*
 * Hosts a preference fragment that loads three preference XML groups, placing a category header
 * before the second and third. A shared change listener keeps the summaries of three bound
 * preferences in step with their stored values. When "use_zzplayer" is set to any entry but the
 * first while the player is not installed, the listener shows a dialog offering to install it.
 * Cancelling the dialog or answering no resets the preference to its first entry. reloadSettings
 * rebuilds the fragment from scratch.
 */
package com.brimeno.zzfv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.brimeno.zzfv.utils.PlaylistPlayer;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Bind summary updater
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(final Preference preference, Object value) {
			String sValue = value.toString();

			if (preference instanceof ListPreference) {
				final ListPreference listPreference = (ListPreference)preference;
				int index = listPreference.findIndexOfValue(sValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				// The first entry counts as the fallback, which needs no installed player; only
				// later entries trigger the installation check.
				if ("use_zzplayer".equals(listPreference.getKey()) && index > 0) {
					if (!PlaylistPlayer.isZZPlayerIntstalled(preference.getContext())) {
						new AlertDialog.Builder(preference.getContext())
						.setTitle(R.string.dialog_download_zzplayer_title)
						.setCancelable(true)
						.setMessage(R.string.dialog_download_zzplayer_message)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Stores the first entry and updates its summary directly to
								// match.
								listPreference.setValueIndex(0);
								listPreference.setSummary(listPreference.getEntries()[0]);
							}
						})
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Answering yes keeps the newly chosen value and starts the
								// installation.
								dialog.dismiss();
								PlaylistPlayer.installZZPlayer(listPreference.getContext());
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								listPreference.setValueIndex(0);
								listPreference.setSummary(listPreference.getEntries()[0]);
							}
						}).create().show();
					}
				}
			} else {
				preference.setSummary(sValue);
			}
			return true;
		}
	};
	
	/**
	 * Attaches the listener and calls it once with the stored string value, so summaries are
	 * correct as soon as the screen loads. For "use_zzplayer", this first call can already show
	 * the install dialog if a later entry is stored and the player is missing.
	 */
	private static void bindPreferenceSummary(Preference preference) {
		preference.setOnPreferenceChangeListener(preferenceChangeListener);

		String key = preference.getKey();
		preferenceChangeListener.onPreferenceChange(preference, 
			PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(key, ""));
	}
	
	public static class SettingsFragment extends PreferenceFragment {
		/**
		 * Each category is added before its XML is inflated so the header appears above that
		 * group. The summaries are bound last because findPreference needs all three resources
		 * loaded.
		 */
		private void loadPreferences() {
			addPreferencesFromResource(R.xml.pref_general);
			
			PreferenceCategory upgradeCat = new PreferenceCategory(getActivity());
			upgradeCat.setTitle(R.string.pref_header_upgrade);
			getPreferenceScreen().addPreference(upgradeCat);
			addPreferencesFromResource(R.xml.pref_upgrade);
			
			PreferenceCategory dataCat = new PreferenceCategory(getActivity());
			dataCat.setTitle(R.string.pref_header_userdata);
			getPreferenceScreen().addPreference(dataCat);
			addPreferencesFromResource(R.xml.pref_userdata);
	        
	        bindPreferenceSummary(findPreference("cache_path"));
	        bindPreferenceSummary(findPreference("use_zzplayer"));
	        bindPreferenceSummary(findPreference("upgrade_interval"));
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			loadPreferences();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// After a recreation, the fragment manager restores the existing fragment, so one is added
		// only on the first creation.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment())
				.commit();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
				break;
		}
		return retValue;
	}
	
	/**
	 * A new fragment re-reads the XML and binds the summaries again, so the displayed values
	 * reflect the current stored settings.
	 */
	public void reloadSettings() {
		getFragmentManager().beginTransaction()
			.replace(android.R.id.content, new SettingsFragment())
			.commit();
	}
}
