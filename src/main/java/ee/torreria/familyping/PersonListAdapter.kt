/*
 * Shows persons in a RecyclerView and colours each row green, yellow or red by the hours since its
 * lastUpdated time. The two thresholds are read once from default shared preferences when the
 * adapter is built, so later changes to them only take effect in a new adapter. setPersons swaps
 * in a new list and redraws every row. A long press on a row passes that row's Person to listener.
 * Colours are worked out at bind time, so a row only changes colour when it is bound again.
 */
package ee.torreria.familyping

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PersonListAdapter internal constructor(
    context: Context, val listener: (Person) -> Unit
) : RecyclerView.Adapter<PersonListAdapter.PersonViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The list is empty until setPersons is called, so getItemCount is 0 until then.
     */
    private var persons = emptyList<Person>() // Cached copy of persons

    /**
     * A missing preference gives "3", the same 3 hours that a value that is not an integer falls
     * back to.
     */
    private val delayForYellowAsString = PreferenceManager.getDefaultSharedPreferences(context).getString("delay_for_yellow", "3")
    private val delayForYellow = try { if (delayForYellowAsString != null) delayForYellowAsString.toInt() else 3 } catch(e:NumberFormatException){3}
    private val delayForRedAsString = PreferenceManager.getDefaultSharedPreferences(context).getString("delay_for_red", "12")
    /**
     * Same rules as the yellow threshold, with a fallback of 12 hours.
     */
    private val delayForRed = try { if (delayForRedAsString != null) delayForRedAsString.toInt() else 12 } catch(e:NumberFormatException){12}
    private val localGreen = ContextCompat.getColor(context, R.color.colorGreen)
    private val localYellow = ContextCompat.getColor(context, R.color.colorYellow)
    private val localRed = ContextCompat.getColor(context, R.color.colorRed)
    private val updatedText = context.getResources().getString(R.string.updated)

    inner class PersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val personNameView: TextView = itemView.findViewById(R.id.personName)
        val personPhoneView: TextView = itemView.findViewById(R.id.personPhone)
        val personStatusView: TextView = itemView.findViewById(R.id.personStatus)
        val personLastUpdateView: TextView = itemView.findViewById(R.id.personLastUpdate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
        val itemView = inflater.inflate(R.layout.recyclerview_item, parent, false)
        return PersonViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
        val current = persons[position]
        holder.personNameView.text = current.name
        holder.personPhoneView.text = current.phone.toString()
        holder.personStatusView.text = current.status
        // A time of 0 shows an empty string after the label.
        val updated = convertLongToLocalTime(current.lastUpdated)
        holder.personLastUpdateView.text = updatedText + " : " + updated
        val currentTime = System.currentTimeMillis()
        val diff = currentTime - current.lastUpdated
        val diffSeconds = diff / 1000
        // Float division keeps fractions: 5400 seconds gives 90 minutes and then 1.5 hours. The
        // step from milliseconds to seconds is integer division, so leftover milliseconds are
        // dropped.
        val diffMinutes = diffSeconds / 60F
        val diffHours = diffMinutes / 60F
        // Red is tested first and both tests are strict. With the defaults, 12.5 hours is red,
        // exactly 12 hours is yellow, and 2 hours is green. A time of 0 gives a huge gap, so it is
        // red.
        val chosenBackgroundColor = if (diffHours > delayForRed) {
            localRed
        } else {
            if (diffHours > delayForYellow) {
                localYellow
            } else {
                localGreen
            }
        }
        holder.personNameView.setBackgroundColor(chosenBackgroundColor)
        holder.personPhoneView.setBackgroundColor(chosenBackgroundColor)
        holder.personStatusView.setBackgroundColor(chosenBackgroundColor)
        holder.personLastUpdateView.setBackgroundColor(chosenBackgroundColor)
        // The listener is set again on every bind, so a recycled view reports the person it now
        // shows.
        holder.itemView.setOnLongClickListener {
            listener(current)
            true
        }
    }

    internal fun setPersons(persons: List<Person>) {
        this.persons = persons
        // Rebinding every row also recomputes every colour against the current clock.
        notifyDataSetChanged()
    }

    /**
     * Formats epoch milliseconds as hours:minutes followed by day.month.year, in the device's
     * default time zone; 0 means no time and gives an empty string.
     */
    internal fun convertLongToLocalTime(time: Long): String {
        if (time == 0L) {
            return ""
        }
        val sdf = SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.getDefault())
        return sdf.format(Date(time))
    }

    override fun getItemCount() = persons.size
}
