/*
 * Builds the preference screen by passing the preferences XML resource to an inherited call once
 * the preferences are created.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import at.garmevan.fanplaypg2.R;

public class SettingsFragment extends PreferenceFragmentCompat
{
	@Override
	public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
	{
		addPreferencesFromResource( R.xml.preferences );
	}
}
