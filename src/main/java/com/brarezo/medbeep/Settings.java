package com.brarezo.medbeep;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences that BackgroundNotification reads: permiteNotificari, smsAutomat and ringtone.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
