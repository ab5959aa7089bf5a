/*
 * Inflates the preference hierarchy, then attaches a click handler to the one preference found by
 * its key string; beyond that the screen is plain PreferenceActivity behaviour.
 */
package org.dorrerio.mpq.mpq_android;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings screen over R.xml.preferences. Its Sync now preference starts an MPQSyncTask.
 */
public class MPQSettings extends PreferenceActivity
{
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        findPreference(getString(R.string.pref_sync_key)).setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // A new task on each click, since an AsyncTask can be executed only once;
                    // returning true marks the click handled.
                    new MPQSyncTask(MPQSettings.this).execute();
                    return true;
                }
            });
    }
}
