/*
 * Room entity for one row of person_table, keyed by phone number; only status and lastUpdated can
 * change after creation.
 */
package ee.torreria.familyping

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "person_table")
data class Person (@PrimaryKey @ColumnInfo(name = "phone") val phone: Long,
                   @ColumnInfo(name = "name") val name: String,
                   @ColumnInfo(name = "status") var status: String,
                   @ColumnInfo(name = "last_message_date") var lastUpdated: Long)
