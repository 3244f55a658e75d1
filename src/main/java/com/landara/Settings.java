/*
 * Shows the preference screen, stored in the sucopcs_settings file, and starts or stops
 * MonitorService when the real-time monitor checkbox changes.
 */
package com.landara;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class Settings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private final static String TAG = "*SucopCS**settings**";

	private CheckBoxPreference realTimeMonitor;

	private String realTimeMonitorKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before addPreferencesFromResource so the loaded preferences read and write this
		// named file, not the default one.
		getPreferenceManager().setSharedPreferencesName("sucopcs_settings");

		// Load preferences.
		addPreferencesFromResource(R.xml.preferences);

		realTimeMonitorKey = getResources().getString(
				R.string.realtime_monitor_key);
		realTimeMonitor = (CheckBoxPreference) findPreference(realTimeMonitorKey);
		realTimeMonitor.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(realTimeMonitorKey)) {
			boolean isOn = ((Boolean) newValue).booleanValue();
			if (isOn) {
				Log.i("syso", "开始服务");
				this.startService(new Intent(this, MonitorService.class));
				Log.i("syso", "开始服务");
			} else {
				Log.i("syso", "停止服务");
				this.stopService(new Intent(this, MonitorService.class));
			}
			// Returning true lets the checkbox save its new value; for any other key false is
			// returned, which rejects the change.
			return true;
		}
		return false;
	}
}
