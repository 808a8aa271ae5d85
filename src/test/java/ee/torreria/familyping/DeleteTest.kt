/*
 * Checks the three ways of deleting: a long press on a row, the menu item that empties the contact
 * list, and the menu item that removes the user's own account. Each test starts from two contacts
 * inserted through the DAO. Afterwards it reads both the list and the process-wide Firestore
 * documents.
 */
package ee.torreria.familyping

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeleteTest {

    private fun withTwoContacts(): MainActivity = registered().also {
        insert(Person(37255500030, "Aunt", "cooking", 2000), Person(37255500031, "Uncle", "driving", 1000))
        waitUntil { it.rows().size == 2 }
    }

    @Test
    fun aLongPressDeletesThatContact() {
        val activity = withTwoContacts()
        // Child 0 is Aunt, whose time of 2000 is newer than Uncle's 1000, so hers is the row
        // removed.
        activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview).getChildAt(0).performLongClick()
        waitUntil { activity.rows().size == 1 }
        assertEquals("Uncle", activity.rows()[0].name)
    }

    @Test
    fun deleteAllContactsKeepsTheServerDocuments() {
        statusDocument(37255500030).set(mapOf("phone" to 37255500030L, "status" to "cooking", "last_updated" to 2000L))
        val activity = withTwoContacts()
        shadowOf(activity).clickMenuItem(R.id.action_delete_all_contacts)
        waitUntil { activity.rows().isEmpty() }
        // Emptying the local list must not delete the contacts' server documents.
        assertTrue(serverStatus(37255500030).exists())
    }

    @Test
    fun deleteMyAccount() {
        statusDocument(MY_NUMBER).set(mapOf("phone" to MY_NUMBER, "status" to "here", "last_updated" to 3000L))
        val activity = withTwoContacts()
        shadowOf(activity).clickMenuItem(R.id.action_delete_my_account)
        waitUntil { activity.rows().isEmpty() }
        assertTrue(activity.isFinishing)
        assertFalse(serverStatus(MY_NUMBER).exists())
        // Read with a default of -1, so a result of 0 shows the key was written as 0 rather than
        // removed.
        assertEquals(0L, prefs().getLong("my_phone_number", -1))
        // A fresh main screen built with that stored value shows the phone-number entry of
        // registration.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(next.findViewById<EditText>(R.id.editTextPhoneNumber))
    }
}
