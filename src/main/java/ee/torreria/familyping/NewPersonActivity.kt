/*
 * Collects a name and phone number in a form and returns them to the activity that started this
 * screen. The save button's handler checks the two fields in turn. If either is empty, it returns
 * RESULT_CANCELED with an intent that carries no extras. Otherwise it returns RESULT_OK with the
 * name as a String and the phone as a Long. Either way the screen then closes.
 */
package ee.torreria.familyping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

class NewPersonActivity : AppCompatActivity() {

    private lateinit var editPersonNameView: EditText
    private lateinit var editPersonPhoneView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_person)

        editPersonNameView = findViewById(R.id.edit_name)
        editPersonPhoneView = findViewById(R.id.edit_phone)

        val buttonSave = findViewById<Button>(R.id.button_save)

        buttonSave.setOnClickListener {
            val replyIntent = Intent()
            // The name is checked first, so an empty name cancels even when a phone was typed.
            if (TextUtils.isEmpty(editPersonNameView.text)) {
                setResult(Activity.RESULT_CANCELED, replyIntent)
            } else {
                // This checks the raw text and not its digits, so "abc" passes here but later
                // becomes 0L after filtering.
                if (TextUtils.isEmpty(editPersonPhoneView.text)) {
                    setResult(Activity.RESULT_CANCELED, replyIntent)
                } else {
                    val name = editPersonNameView.text.toString()
                    val phoneAsString = editPersonPhoneView.text.toString()
                    // The phone is stored as a number of the digits typed, so leading zeros are
                    // dropped: "0055" becomes 55. A number too long for a Long gives 0, which the
                    // caller treats as no number.
                    val phone = phoneAsString.filter { it.isDigit() }.toLongOrNull() ?: 0L
                    replyIntent.putExtra("name", name)
                    // The phone is put as a Long extra, so the receiving side has to read it back
                    // as a Long and not as a String.
                    replyIntent.putExtra("phone", phone)
                    setResult(Activity.RESULT_OK, replyIntent)
                }
            }
            // setResult is called before finish on every path, so the caller always gets a result
            // code.
            finish()
        }
    }
}
