/*
 * Walks the registration screen of a new install. Entering a number requests a six-digit code,
 * which the sign-in code writes to the Android log as the SMS text. Entering that code stores the
 * number and shows the list. Each test starts from newInstall and a freshly built MainActivity,
 * and the helpers give the main looper one pass so posted callbacks run.
 */
package ee.torreria.familyping

import android.view.View
import android.widget.EditText
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {

    private lateinit var activity: MainActivity

    @Before
    fun newInstallStarts() {
        newInstall()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun requestCode(number: String) {
        activity.findViewById<EditText>(R.id.editTextPhoneNumber).setText(number)
        activity.findViewById<View>(R.id.buttonRequestActivationCode).performClick()
        waitUntil { true }
    }

    private fun register(code: String) {
        activity.findViewById<EditText>(R.id.editTextConfirmationCode).setText(code)
        activity.findViewById<View>(R.id.buttonRegister).performClick()
        waitUntil { true }
    }

    /**
     * Store keys are full paths, so this keeps those under log/<number> and reduces each to its
     * last character; the tests compare the resulting sets.
     */
    private fun logTypes(number: String) = FirebaseFirestore.getInstance().documents.keys
        .filter { it.startsWith("log/$number") }.map { it.last() }.toSet()

    @Test
    fun theCodeFromTheSmsRegisters() {
        requestCode("37255512345")
        // While a code is awaited, the number field is locked and the code field is shown.
        assertFalse(activity.findViewById<View>(R.id.editTextPhoneNumber).isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.editTextConfirmationCode).visibility)
        val sms = ShadowLog.getLogsForTag("PhoneAuthStandIn").last().msg
        assertTrue(sms.startsWith("SMS to +37255512345: "))

        // The code is the last six characters of the logged message, zero-padded to six digits.
        register(sms.takeLast(6))

        assertEquals(37255512345L, prefs().getLong("my_phone_number", 0))
        assertNotNull(activity.findViewById(R.id.recyclerview))
        // A successful registration leaves log documents ending in 1 and 4 for this number.
        assertEquals(setOf('1', '4'), logTypes("37255512345"))
        // A later launch goes straight to the list, because the number is now stored.
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(later.findViewById(R.id.fab_syncAll))
    }

    @Test
    fun aNumberWithPlusSpacesAndDashesRegistersAsItsDigits() {
        // The plus, spaces and dash are stripped, leaving the digits 37255512347 as the stored
        // Long.
        requestCode("+372 555-12347")
        register(ShadowLog.getLogsForTag("PhoneAuthStandIn").last().msg.takeLast(6))
        assertEquals(37255512347L, prefs().getLong("my_phone_number", 0))
    }

    @Test
    fun aWrongCodeDoesNotRegister() {
        requestCode("37255512346")
        // An empty code must also produce the invalid-code toast.
        register("")
        assertEquals(app.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast())
        val code = ShadowLog.getLogsForTag("PhoneAuthStandIn").last().msg.takeLast(6)

        // Any code other than the logged one will do; the choice only needs to differ from it.
        register(if (code == "000000") "000001" else "000000")

        assertEquals(app.getString(R.string.invalid_code), ShadowToast.getTextOfLatestToast())
        assertEquals(0L, prefs().getLong("my_phone_number", 0))
        assertNotNull(activity.findViewById(R.id.buttonRegister))
    }

    @Test
    fun shortAndRefusedNumbers() {
        // Eight digits are rejected as too short, and the number field stays editable.
        requestCode("37255512")
        assertEquals(app.getString(R.string.phoneNumberIsTooShort), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.editTextPhoneNumber).isEnabled)

        // Ten digits pass the length check, but the sign-in side accepts only a first digit other
        // than 0 after the plus. Verification therefore fails and the fields are unlocked again.
        requestCode("0372555123")
        assertEquals("Invalid request", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf('1', '2', '3'), logTypes("0372555123"))
        assertTrue(activity.findViewById<View>(R.id.editTextPhoneNumber).isEnabled)
        assertTrue(activity.findViewById<View>(R.id.buttonRequestActivationCode).isEnabled)
    }
}
