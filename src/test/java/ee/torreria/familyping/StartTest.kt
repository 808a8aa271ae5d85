/*
 * Checks what a new install shows when started the way Android launches it: the launcher intent is
 * looked up through the package manager, and the activity it names is built from that intent.
 */
package ee.torreria.familyping

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Android starts the manifest's launcher activity; a new install shows registration. */
    @Test
    fun newInstallShowsRegistration() {
        newInstall()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws if the launcher activity is not a MainActivity, which fails the test.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className)
            .asSubclass(MainActivity::class.java), launch).setup().get()

        assertNotNull(activity.findViewById<EditText>(R.id.editTextPhoneNumber))
        // The register button stays hidden until a code has been requested.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.buttonRegister).visibility)
        println("Started ${launch.component!!.shortClassName}: the registration screen shows")
    }
}
