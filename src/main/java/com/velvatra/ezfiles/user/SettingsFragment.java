/*
 * Preference screen backed by the USER_SETTINGS shared preferences file, which keeps the summary
 * of the navigation type list in step with its chosen entry. The change listener is registered
 * only between onResume and onPause. Every change calls UserSettings.resetNavigationType.
 */
package com.velvatra.ezfiles.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.explorer.filemanager.file.explorer.ex.R;

import java.util.UnknownFormatConversionException;

public class SettingsFragment extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private void updateSummary(String key) {
		ListPreference pref = (ListPreference) getPreferenceScreen()
				.findPreference(key);

		// A ListPreference summary is used as a format string, so an entry containing '%' can
		// throw UnknownFormatConversionException. getSummary is called here to surface that error,
		// in which case the plain "%s" summary is used instead.
		try {
			// Set summary to be the user-description for the selected value
			pref.setSummary(pref.getEntry());
			pref.getSummary();
		} catch (UnknownFormatConversionException e) {
			pref.setSummary("%s");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before addPreferencesFromResource so the inflated preferences read and
		// write USER_SETTINGS rather than the default file.
		getPreferenceManager().setSharedPreferencesName("USER_SETTINGS");
		addPreferencesFromResource(R.xml.d);

		updateSummary("navigation_type");
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		// This runs for any changed key, before the navigation_type filter.
		UserSettings.resetNavigationType();
		if (key.equals("navigation_type")) {
			updateSummary(key);
		}
	}
}
