/*
 * Room access to person_table, where every write suspends and the list read gives LiveData that
 * emits again after changes.
 */
package ee.torreria.familyping

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PersonDao {

    /**
     * IGNORE leaves an existing row with the same phone untouched, name included.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(person: Person)

    /**
     * If no row has this phone, nothing changes and no error is raised.
     */
    @Query("UPDATE person_table SET status = :newStatus, last_message_date = :newTime WHERE phone = :selectedPhone")
    suspend fun updateStatusAndTime(selectedPhone: Long, newStatus: String, newTime: Long)

    @Query("DELETE FROM person_table WHERE phone = :phoneForDelete")
    suspend fun deleteOne(phoneForDelete: Long)

    @Query("DELETE FROM person_table")
    suspend fun deleteAll()

    /**
     * Newest first, so rows whose time is 0 come last.
     */
    @Query("SELECT * FROM person_table ORDER BY last_message_date DESC")
    fun getAllPersons(): LiveData<List<Person>>
}
