package ee.torreria.familyping

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Annotates class to be a Room Database with a table (entity) of the Person class
@Database(entities = arrayOf(Person::class), version = 1, exportSchema = false)

public abstract class PersonRoomDatabase : RoomDatabase() {

    /**
     * Room generates the implementation behind this accessor.
     */
    abstract fun personDao(): PersonDao

    private class PersonDatabaseCallback(
        private val scope: CoroutineScope
    ) : RoomDatabase.Callback() {

        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            INSTANCE?.let {
                scope.launch {
                }
            }
        }
    }

    companion object {
        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: PersonRoomDatabase? = null

        /**
         * The first call builds the database; later calls return the cached instance.
         */
        fun getDatabase(
            context: Context,
            scope: CoroutineScope
        ): PersonRoomDatabase {
            // if the INSTANCE is not null, then return it,
            // if it is, then create the database
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity. The file
                // name identifies the stored database, so changing it opens a new, empty one.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    PersonRoomDatabase::class.java,
                    "family_ping_database"
                )
                    .addCallback(PersonDatabaseCallback(scope))
                    .build()
                // Assigned only after build(), so readers of the volatile field never see a
                // half-built database.
                INSTANCE = instance
                instance
            }
        }
    }
}
