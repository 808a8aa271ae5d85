package ee.torreria.familyping

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PersonViewModel (application: Application) : AndroidViewModel(application) {

    private val repository: PersonRepository

    // Using LiveData and caching what getAllPersons returns has several benefits:
    // We can put an observer on the data (instead of polling for changes) and only update the
    // the UI when the data actually changes.
    // Repository is completely separated from the UI through the ViewModel.
    val allPersons: LiveData<List<Person>>

    init {
        // The database is handed viewModelScope, so work it launches there is cancelled along with
        // this ViewModel.
        val personsDao = PersonRoomDatabase.getDatabase(application, viewModelScope).personDao()
        repository = PersonRepository(personsDao)
        allPersons = repository.allPersons
    }

    /**
     * Writes run on Dispatchers.IO to keep database work off the main thread; each returned Job is
     * cancelled with viewModelScope when the ViewModel is cleared.
     */
    fun insert(person: Person) =
            viewModelScope.launch(Dispatchers.IO) {
        repository.insert(person)
    }

    fun updateStatusAndTime(selectedPhone: Long, newStatus: String, newTime: Long) =
            viewModelScope.launch(Dispatchers.IO) {
                repository.updateStatusAndTime(selectedPhone, newStatus, newTime)
            }

    fun deleteAll() =
            viewModelScope.launch(Dispatchers.IO) {
                repository.deleteAll()
            }

    fun deleteOne(selectedPhone: Long) =
        viewModelScope.launch(Dispatchers.IO) {
            repository.deleteOne(selectedPhone)
        }
}
