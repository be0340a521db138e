/*
 * Shows the preference screen from the settings XML; its values land in the default shared
 * preferences that getDefSharedPreferences returns.
 */
package telritix.soft.dev;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
