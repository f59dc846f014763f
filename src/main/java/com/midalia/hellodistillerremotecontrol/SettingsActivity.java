package com.midalia.hellodistillerremotecontrol;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen for the settings the app reads from the default SharedPreferences.
 * Numbers are kept as strings, as the code reads them with getString.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
