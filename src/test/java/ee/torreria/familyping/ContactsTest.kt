/*
 * Drives the contact and own-status flows through the real activities. The helpers click a
 * main-screen button, fill in the activity it starts and hand its result back. The tests then read
 * the list rows and the shared Firestore documents under statuses. Server documents are set or
 * deleted before registering, so each test knows what a fetch will find.
 */
package ee.torreria.familyping

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    private fun MainActivity.add(name: String, phone: String) =
        startedForResult(R.id.fab, NewPersonActivity::class.java) {
            findViewById<EditText>(R.id.edit_name).setText(name)
            findViewById<EditText>(R.id.edit_phone).setText(phone)
            findViewById<Button>(R.id.button_save).performClick()
        }

    private fun MainActivity.updateMyStatus(status: String) =
        startedForResult(R.id.fab_updateMyOwnStatus, UpdateOwnStatusActivity::class.java) {
            findViewById<EditText>(R.id.edit_my_new_status).setText(status)
            findViewById<Button>(R.id.button_save_my_status).performClick()
        }

    private fun MainActivity.lastSync() = findViewById<TextView>(R.id.textViewLastSync).text.toString()

    @Test
    fun anAddedContactGetsItsStatusFromTheServer() {
        val time = System.currentTimeMillis() - 30 * 60_000
        // The server document exists before the contact is added, so adding the contact must fetch
        // this status and time.
        statusDocument(37255500010).set(mapOf("phone" to 37255500010L, "status" to "at school", "last_updated" to time))
        val activity = registered()

        activity.add("Son", "37255500010")

        waitUntil { activity.rows().firstOrNull()?.status == "at school" }
        assertEquals(listOf("Son", "37255500010", updated(time)), activity.rows()[0].let { listOf(it.name, it.phone, it.updated) })
        // A successful fetch writes the last-sync label followed by a time.
        assertTrue(activity.lastSync().startsWith(app.getString(R.string.last_sync) + ": "))
    }

    @Test
    fun emptyFieldsUnknownAndListedNumbers() {
        // With no server document for this number, the contact keeps the status Unknown.
        statusDocument(37255500011).delete()
        val activity = registered()
        // An empty name, an empty phone and a 20-digit number, which does not fit in a Long, must
        // each add nothing.
        activity.add("", "37255500011")
        activity.add("Daughter", "")
        activity.add("Daughter", "99999999999999999999")
        // One looper pass after a short sleep; the list is checked as it then stands.
        waitUntil { true }
        assertEquals(emptyList<Row>(), activity.rows())

        // Spaces and dashes are dropped, leaving 37255500011.
        activity.add("Daughter", "372 5550-0011")
        waitUntil { activity.rows().size == 1 }
        // The same number added again under another name leaves the single row still named
        // Daughter.
        activity.add("Someone else", "37255500011")
        waitUntil { true }
        assertEquals(listOf("Daughter", "Unknown"), activity.rows().single().let { listOf(it.name, it.status) })
        // No status was found on the server, so the last-sync label stays empty.
        assertEquals("", activity.lastSync())
    }

    @Test
    fun myOwnStatusIsShownAndSent() {
        val activity = registered()
        // Two rounds check that a second status replaces the first, both in the list's single row
        // and in the server document.
        for (status in listOf("at work", "home")) {
            val before = System.currentTimeMillis()
            activity.updateMyStatus(status)

            waitUntil { activity.rows().singleOrNull()?.status == status }
            val sent = serverStatus(MY_NUMBER)
            assertEquals(listOf(MY_NUMBER, status), listOf(sent.getLong("phone"), sent.getString("status")))
            val time = sent.getLong("last_updated")!!
            // The server time must lie between the moment just before the update and now.
            assertTrue(time in before..System.currentTimeMillis())
            assertEquals(Row(app.getString(R.string.my_own_status), "$MY_NUMBER", status, updated(time),
                colour(R.color.colorGreen)), activity.rows()[0])
        }
    }

    @Test
    fun anEmptyStatusChangesNothing() {
        statusDocument(MY_NUMBER).delete()
        val activity = registered()
        // An empty status must neither add a row nor write the server document deleted above.
        activity.updateMyStatus("")
        waitUntil { true }
        assertEquals(emptyList<Row>(), activity.rows())
        assertFalse(serverStatus(MY_NUMBER).exists())
    }

    @Test
    fun syncAllFetchesEveryListedStatus() {
        // Father has no server document, so syncing must leave his local status and time as they
        // were.
        statusDocument(37255500021).delete()
        val activity = registered()
        insert(Person(37255500020, "Mother", "Unknown", 0), Person(37255500021, "Father", "fishing", 1000))
        waitUntil { activity.rows().size == 2 }
        val time = System.currentTimeMillis() - HOUR
        // Set after the insert, so only the sync button can bring this status into the list.
        statusDocument(37255500020).set(mapOf("phone" to 37255500020L, "status" to "at home", "last_updated" to time))

        activity.findViewById<android.view.View>(R.id.fab_syncAll).performClick()

        waitUntil { activity.rows()[0].status == "at home" }
        // Mother now has the newer time of an hour ago, so she sorts before Father's time of 1000.
        assertEquals(listOf("Mother" to updated(time), "Father" to updated(1000)), activity.rows().map { it.name to it.updated })
        assertEquals("fishing", activity.rows()[1].status)
        assertTrue(activity.lastSync().startsWith(app.getString(R.string.last_sync) + ": "))
    }
}
