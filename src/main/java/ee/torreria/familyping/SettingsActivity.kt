/*
 * Puts the preference screen from R.xml.preferences into the activity's content area, through a
 * nested PreferenceFragmentCompat that writes edited values to the default shared preferences.
 */
package ee.torreria.familyping

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Shows delay_for_yellow and delay_for_red (hours, as text) in the default shared preferences that
 * PersonListAdapter reads.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Added only on first creation, because after a configuration change the fragment manager
        // restores the fragment itself and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
