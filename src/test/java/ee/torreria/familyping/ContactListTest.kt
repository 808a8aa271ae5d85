/*
 * Checks how the main list orders and colours contacts by the age of their last update, and that
 * editing the two thresholds on the settings screen recolours a row. Each test clears the default
 * shared preferences, registers, and inserts Person rows straight through the DAO. It then waits
 * for Room to report them to the list before reading its rows.
 */
package ee.torreria.familyping

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactListTest {

    @Test
    fun newestFirstColouredByAgeWithTheDefaultThresholds() {
        // Cleared so the thresholds are the defaults, 3 and 12 hours, as the summaries checked in
        // the other test show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        val now = System.currentTimeMillis()
        val activity = registered()
        insert(Person(1, "Never", "Unknown", 0), Person(2, "Old", "asleep", now - 13 * HOUR),
            Person(3, "Fresh", "home", now - 60_000), Person(4, "Between", "at work", now - 5 * HOUR))
        waitUntil { activity.rows().size == 4 }

        // The newest update comes first. Worked ages: 1 minute is under 3 hours, so green; 5 hours
        // lies between 3 and 12, so yellow; 13 hours is past 12, so red. A time of 0 sorts last,
        // is red and shows no date after the label.
        assertEquals(listOf(
            Row("Fresh", "3", "home", updated(now - 60_000), colour(R.color.colorGreen)),
            Row("Between", "4", "at work", updated(now - 5 * HOUR), colour(R.color.colorYellow)),
            Row("Old", "2", "asleep", updated(now - 13 * HOUR), colour(R.color.colorRed)),
            Row("Never", "1", "Unknown", "Updated : ", colour(R.color.colorRed))), activity.rows())
    }

    @Test
    fun theSettingsScreenChangesTheThresholds() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        val activity = registered()
        // 150 minutes is 2.5 hours: green under the 3-hour default, and red once the red threshold
        // is lowered to 2 hours.
        insert(Person(5, "Sister", "shopping", System.currentTimeMillis() - 150 * 60_000))
        waitUntil { activity.rows().size == 1 }
        assertEquals(colour(R.color.colorGreen), activity.rows()[0].colour)

        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup().get()
        val screen = settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat
        val yellow = screen.findPreference<EditTextPreference>("delay_for_yellow")!!
        val red = screen.findPreference<EditTextPreference>("delay_for_red")!!
        assertEquals(listOf("3", "12"), listOf(yellow.summary, red.summary))
        // Setting the text stores the value under its key in the default shared preferences, where
        // the list reads it.
        yellow.text = "1"
        red.text = "2"

        // A new main screen built without newInstall keeps the same database, so the Sister row is
        // shown again, now coloured by the new thresholds.
        val rebuilt = started()
        waitUntil { rebuilt.rows().size == 1 }
        assertEquals(colour(R.color.colorRed), rebuilt.rows()[0].colour)
    }
}
