package ee.torreria.familyping

import androidx.annotation.WorkerThread
import androidx.lifecycle.LiveData

/**
 * Each method is a thin pass-through to the DAO.
 */
class PersonRepository(private val personDao: PersonDao) {

    // Room executes all queries on a separate thread.
    // Observed LiveData will notify the observer when the data has changed.
    val allPersons: LiveData<List<Person>> = personDao.getAllPersons()

    // By default Room runs suspend queries off the main thread, therefore, we don't need to
    // implement anything else to ensure we're not doing long running database work
    // off the main thread.
    @Suppress("RedundantSuspendModifier")
    @WorkerThread
    suspend fun insert(person: Person) {
        personDao.insert(person)
    }

    /**
     * Rows are matched by phone; an unknown phone changes nothing.
     */
    suspend fun updateStatusAndTime(selectedPhone: Long, newStatus: String, newTime: Long) {
        personDao.updateStatusAndTime(selectedPhone, newStatus, newTime)
    }

    suspend fun deleteOne(phoneForDelete: Long) {
        personDao.deleteOne(phoneForDelete)
    }

    suspend fun deleteAll() {
        personDao.deleteAll()
    }
}
