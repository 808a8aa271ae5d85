/*
 * Lets the user type a new status and, on save, hands it back to the activity that started this
 * screen as its result, then closes.
 */
package ee.torreria.familyping

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity

class UpdateOwnStatusActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update_own_status)
        val editStatusView = findViewById<EditText>(R.id.edit_my_new_status)

        findViewById<Button>(R.id.button_save_my_status).setOnClickListener {
            val replyIntent = Intent()
            // An empty field gives RESULT_CANCELED with no extra, so the caller must check the
            // result code before reading a status.
            if (TextUtils.isEmpty(editStatusView.text)) {
                setResult(Activity.RESULT_CANCELED, replyIntent)
            } else {
                val status = editStatusView.text.toString()
                // The caller reads the text back under the "status" key, so both sides must use
                // the same key.
                replyIntent.putExtra("status", status)
                setResult(Activity.RESULT_OK, replyIntent)
            }
            // The result set above reaches the caller once this activity finishes.
            finish()
        }
    }
}
