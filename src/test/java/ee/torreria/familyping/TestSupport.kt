package ee.torreria.familyping

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

const val MY_NUMBER = 37255500001L
const val HOUR = 3_600_000L

val app: Context get() = RuntimeEnvironment.getApplication()

fun prefs() = app.getSharedPreferences(app.getString(R.string.preferences_file_name), Context.MODE_PRIVATE)

/** A new install. Room's singleton and the factory of AndroidViewModels, which keeps the first
 *  Application it is given, outlive a test: they are reset, so that this test's data is used. */
fun newInstall() {
    for (singleton in listOf(PersonRoomDatabase::class.java.getDeclaredField("INSTANCE"),
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance"))) {
        singleton.isAccessible = true
        singleton.set(null, null)
    }
}

fun registered(): MainActivity {
    newInstall()
    prefs().edit().putLong("my_phone_number", MY_NUMBER).commit()
    return started()
}

/** Starts the main screen and waits for its list's first load, after which Room reports changes. */
fun started(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    val persons = ViewModelProvider(it).get(PersonViewModel::class.java).allPersons
    waitUntil { persons.value != null }
}

fun dao() = PersonRoomDatabase.getDatabase(app, GlobalScope).personDao()

fun insert(vararg persons: Person) = runBlocking { persons.forEach { dao().insert(it) } }

fun statusDocument(phone: Long) = FirebaseFirestore.getInstance().collection("statuses").document(phone.toString())

fun serverStatus(phone: Long) = statusDocument(phone).get().result

/** Runs the main looper while Room's threads work, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    repeat(1000) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
    }
    fail("timed out")
}

data class Row(val name: String, val phone: String, val status: String, val updated: String, val colour: Int)

fun MainActivity.rows(): List<Row> {
    val list = findViewById<RecyclerView>(R.id.recyclerview)
    return (0 until list.childCount).map { list.getChildAt(it) }.map { item ->
        fun text(id: Int) = item.findViewById<TextView>(id).text.toString()
        Row(text(R.id.personName), text(R.id.personPhone), text(R.id.personStatus), text(R.id.personLastUpdate),
            (item.findViewById<TextView>(R.id.personStatus).background as ColorDrawable).color)
    }
}

fun colour(id: Int) = app.getColor(id)

fun updated(time: Long) = "Updated : " + SimpleDateFormat("HH:mm dd.MM.yyyy").format(Date(time))

/** Clicks a view of the main screen that starts an activity for a result, fills that activity in
 *  and hands its result back, as Android does. */
fun <T : Activity> MainActivity.startedForResult(viewId: Int, type: Class<T>, fill: T.() -> Unit) {
    findViewById<android.view.View>(viewId).performClick()
    val started = shadowOf(this).nextStartedActivityForResult.intent
    val child = Robolectric.buildActivity(type, started).setup().get()
    child.fill()
    shadowOf(this).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}
