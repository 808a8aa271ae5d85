package ee.torreria.familyping

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.safetynet.SafetyNetAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private val newPersonActivityRequestCode = 1
    private val updateMyOwnStatusActivityRequestCode = 2
    private lateinit var personViewModel: PersonViewModel
    private lateinit var db: FirebaseFirestore

    private var storedVerificationId: String = ""
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    private lateinit var firebaseAuth: FirebaseAuth

    private lateinit var sharedPref: SharedPreferences
    private var phoneNumber: String = ""

    private val TAG: String = "fp_tag_for_log"


    // Callback function for Phone Auth
    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // This callback will be invoked in two situations:
            // 1 - Instant verification. In some cases the phone number can be instantly
            //     verified without needing to send or enter a verification code.
            // 2 - Auto-retrieval. On some devices Google Play services can automatically
            //     detect the incoming verification SMS and perform verification without
            //     user action.
            Log.d(TAG, "onVerificationCompleted:${credential}")

            // With instant verification or auto-retrieval, sign-in happens here without onCodeSent
            // or the register button.
            signInWithPhoneAuthCredential(credential)
        }

        override fun onVerificationFailed(e: FirebaseException) {
            // This callback is invoked in an invalid request for verification is made,
            // for instance if the the phone number format is not valid.
            Log.w(TAG, "onVerificationFailed", e)
            // Event types in this log are 1 for a registration attempt, 2 for an error text, 3 for
            // a stack trace and 4 for a code sent. Because the type is part of the id, entries 2
            // and 3 do not overwrite each other.
            addToFireBaseLog(phoneNumber, 2, e.toString())
            addToFireBaseLog(phoneNumber, 3, e.stackTraceToString())
            // The number can be corrected and a new code requested.
            this@MainActivity.findViewById<EditText>(R.id.editTextPhoneNumber).isEnabled = true
            this@MainActivity.findViewById<Button>(R.id.buttonRequestActivationCode).isEnabled = true


            if (e is FirebaseAuthInvalidCredentialsException) {
                Toast.makeText(this@MainActivity, "Invalid request", Toast.LENGTH_SHORT).show()
            } else if (e is FirebaseTooManyRequestsException) {
                Toast.makeText(this@MainActivity, "Too many requests", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@MainActivity, "Verification failed", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onCodeSent(
            verificationId: String, token: PhoneAuthProvider.ForceResendingToken
        ) {
            // The SMS verification code has been sent to the provided phone number, we
            // now need to ask the user to enter the code and then construct a credential
            // by combining the code with a verification ID.
            Log.d(TAG, "onCodeSent:$verificationId")
            addToFireBaseLog(phoneNumber, 4, "onCodeSent:$verificationId")


            // Save verification ID and resending token so we can use them later
            storedVerificationId = verificationId
            // storedVerificationId is filled only here. The register button builds its credential
            // from it.
            resendToken = token
        }
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        // The listener is bound to this activity, so it is removed when the activity stops and
        // cannot touch a stopped screen.
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, save number to preferences
                    Log.d(TAG, "signInWithCredential:success")
                    val editor = sharedPref.edit()
                    // The number is kept as a Long so that 0 can mark the unregistered state.
                    // phoneNumber holds the digits typed without the plus added before
                    // verification.
                    editor.putLong("my_phone_number", phoneNumber.toLong())
                    editor.apply()
                    openMainScreen()
                } else {
                    // Sign in failed, display a message
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                        Toast.makeText(this, this.getString(R.string.invalid_code), Toast.LENGTH_SHORT).show()
                    }
                }
            }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // App Check is installed before any Firestore or Auth call, so those requests can carry
        // its token.
        FirebaseApp.initializeApp(this)
        val firebaseAppCheck = FirebaseAppCheck.getInstance()
        firebaseAppCheck.installAppCheckProviderFactory(
                SafetyNetAppCheckProviderFactory.getInstance())

        db = Firebase.firestore

        // A stored number of 0 means this device is not registered. Deleting the account writes 0
        // back, so the next launch shows registration again.
        sharedPref = getSharedPreferences(
                getString(R.string.preferences_file_name), MODE_PRIVATE)

        // check if user is registered
        if (sharedPref.getLong("my_phone_number", 0) == 0L) {
            // not registered yet, do registration
            setContentView(R.layout.activity_registration)
            firebaseAuth = FirebaseAuth.getInstance()

            val phoneNumberEditText = findViewById<EditText>(R.id.editTextPhoneNumber)
            val requestActivationCodeButton = findViewById<Button>(R.id.buttonRequestActivationCode)
            val confirmationCodeTextView = findViewById<TextView>(R.id.textViewConfirmationCode)
            val confirmationCodeEditText = findViewById<EditText>(R.id.editTextConfirmationCode)
            val registerButton = findViewById<Button>(R.id.buttonRegister)

            confirmationCodeTextView.visibility = View.INVISIBLE
            confirmationCodeEditText.visibility = View.INVISIBLE
            registerButton.visibility = View.INVISIBLE

            requestActivationCodeButton.setOnClickListener {
                phoneNumber = phoneNumberEditText.text.toString().filter { it.isDigit() }
                // Only the digits are kept, and only their count is checked, with 9 as the minimum.
                if (phoneNumber.length < 9) {
                    Toast.makeText(
                        this, R.string.phoneNumberIsTooShort,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Number input is locked once a code is requested. This keeps phoneNumber,
                    // which the callbacks and the sign-in step read, equal to the number being
                    // verified. A failed verification unlocks it.
                    phoneNumberEditText.isEnabled = false
                    requestActivationCodeButton.isEnabled = false
                    confirmationCodeTextView.visibility = View.VISIBLE
                    confirmationCodeEditText.visibility = View.VISIBLE
                    registerButton.visibility = View.VISIBLE

                    addToFireBaseLog(phoneNumber, 1, "registration attempt")

                    val options = PhoneAuthOptions.newBuilder(firebaseAuth)
                        .setPhoneNumber("+" + phoneNumber)       // Phone number to verify
                        .setTimeout(120L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(this)                 // Activity (for callback binding)
                        .setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
                        .build()

                    PhoneAuthProvider.verifyPhoneNumber(options)
                }
            }

            registerButton.setOnClickListener {
                val code = confirmationCodeEditText.text.toString()
                // No credential can be made before the code is sent or without a code.
                if (storedVerificationId.isEmpty() || code.isEmpty()) {
                    Toast.makeText(this, R.string.invalid_code, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val credential = PhoneAuthProvider.getCredential(
                    storedVerificationId, code
                )
                signInWithPhoneAuthCredential(credential)
            }
        } else {
            // already registered
            openMainScreen()
        }
    }

    private fun openMainScreen() {
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        // personViewModel is assigned a few lines below. The lambda reads it only on a click,
        // after that assignment.
        val adapter = PersonListAdapter(this) { person -> personViewModel.deleteOne(person.phone) }

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        personViewModel = ViewModelProvider(this).get(PersonViewModel::class.java)

        // The observer follows this activity's lifecycle, and null lists are ignored.
        personViewModel.allPersons.observe(this) { persons ->
            persons?.let { adapter.setPersons(it) }
        }

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            val intent = Intent(this@MainActivity, NewPersonActivity::class.java)
            startActivityForResult(intent, newPersonActivityRequestCode)
        }

        val fabUpdateMyStatus = findViewById<FloatingActionButton>(R.id.fab_updateMyOwnStatus)
        fabUpdateMyStatus.setOnClickListener {
            val intent = Intent(this@MainActivity, UpdateOwnStatusActivity::class.java)
            startActivityForResult(intent, updateMyOwnStatusActivityRequestCode)
        }

        val fabSyncAll = findViewById<FloatingActionButton>(R.id.fab_syncAll)
        fabSyncAll.setOnClickListener {
            getAllStatusesFromServer()
        }

        getAllStatusesFromServer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == newPersonActivityRequestCode && resultCode == Activity.RESULT_OK) {
            // getLongExtra falls back to 0, so 0 is treated as no number returned.
            val phone = data?.getLongExtra("phone", 0)
            if (data != null && phone != null && phone != 0L) {
                // A new contact starts as "Unknown" with time 0 until the server reply replaces
                // both.
                val person = Person(phone = phone,
                        name = data.getStringExtra("name").orEmpty(),
                        status = "Unknown",
                        lastUpdated = 0)

                // now get status from server, once the row is there for the reply to update
                personViewModel.insert(person).invokeOnCompletion { getStatus(phone) }
            }
        } else if (requestCode == updateMyOwnStatusActivityRequestCode && resultCode == Activity.RESULT_OK) {
            val status = data?.getStringExtra("status")
            // The own status is stored locally as a contact under the own number, with the current
            // time, and the same time is sent to the server.
            val phone = sharedPref.getLong("my_phone_number", 0)
            val now = System.currentTimeMillis()
            val person = Person(phone = phone,
                    name = this@MainActivity.getString(R.string.my_own_status),
                    status = status.orEmpty(),
                    lastUpdated = now)

            personViewModel.insert(person)
            // The insert keeps an existing row, so a later update of the own status is written here.
            personViewModel.updateStatusAndTime(phone, status.orEmpty(), now)
            sendStatus(phone, status.orEmpty(), now)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete_all_contacts -> {
                // Only the local contact list is cleared here. Server documents stay.
                personViewModel.deleteAll() // watch out, deletes all contacts
            }
            R.id.action_delete_my_account -> {
                //Remove all contacts and own account info (phone number)

                personViewModel.deleteAll() // watch out, deletes all contacts

                // first, remove our number from the server
                db.collection("statuses").document(sharedPref.getLong("my_phone_number", 0).toString())
                        .delete()


                // next, clean local app data (stored phone number)
                val editor = sharedPref.edit()
                editor.putLong("my_phone_number", 0)
                editor.apply()
                finish() // and close the app
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private fun sendStatus(phone: Long, status: String, currentTime: Long) {
        // Nothing is sent while unregistered (number 0) or when the status is empty.
        if ((phone == 0L) || (status == "")) {
            return
        }

        // Status document stored under the phone number
        val statusToSend = hashMapOf(
                "phone" to phone,
                "status" to status,
                "last_updated" to currentTime
        )


        // There is one document per phone number, keyed by its decimal text. set replaces the
        // whole document.
        db.collection("statuses").document(phone.toString())
                .set(statusToSend)
                .addOnSuccessListener { documentReference ->
                    Log.d(TAG, "Added status $documentReference for $phone")
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Error adding status for: $phone", e)
                }
    }

    private fun getAllStatusesFromServer() {
        // This reads the value LiveData last delivered. When no list has arrived yet, no request
        // is made.
        val allMyContacts: LiveData<List<Person>> = personViewModel.allPersons

        // if we have contacts, process them one by one
        if (allMyContacts.value?.isNotEmpty() == true) {

            for (contact in allMyContacts.value!!) {
                getStatus(contact.phone)
            }
        }
    }

    private fun getStatus(phone: Long) {
        // A contact with no server document gives a snapshot that does not exist, and its local
        // entry stays unchanged.
        db.collection("statuses").document(phone.toString()).get()
                .addOnSuccessListener { answer: DocumentSnapshot ->
                    saveStatusToDB(answer)
                }

    }

    private fun saveStatusToDB(answer: DocumentSnapshot) {
        // now we receive answer from server, write it down to DB

        if (answer.exists()) {
            val now = System.currentTimeMillis()
            val phone: Long? = answer.getLong("phone")
            val last_updated: Long? = answer.getLong("last_updated")

            // A reply updates the contact only when both phone and last_updated are present.
            if ((phone != null) && (last_updated != null)) {
                val status = answer.getString("status")!!
                //update contact in DB
                personViewModel.updateStatusAndTime(phone, status, last_updated)
            }

            // The label shows when the latest existing document arrived, even if that document
            // lacked the fields above.
            val lastSyncView = findViewById<TextView>(R.id.textViewLastSync)
            lastSyncView.text = this.getString(R.string.last_sync) + ": " + this.convertLongToTime(now)

        }

    }

    private fun convertLongToTime(time: Long): String {
        val date = Date(time)
        // The output uses the device's default locale and time zone.
        val format = DateFormat.getDateTimeInstance()
        return format.format(date)
    }

    private fun addToFireBaseLog(phone: String, typeOfEvent: Int, msg: String) {
        // Logger for future problem tracking
        val now = System.currentTimeMillis()

        // The id joins the typed number, local time to the second and the event type with
        // underscores. Two events of the same type within one second get the same id, and the
        // later set replaces the earlier one.
        val id = phone + "_" + SimpleDateFormat("yyyyMMdd_HH.mm.ss").format(Date(now)) + "_" + typeOfEvent.toString()

        // Log entry with the phone number and message
        val logEntry = hashMapOf(
                "phone" to phone,
                "message" to msg
        )


        db.collection("log").document(id)
                .set(logEntry)
                .addOnSuccessListener { documentReference ->
                    Log.d(TAG, "Added log entry $documentReference for $phone")
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "Error adding log entry for: $phone", e)
                }
    }
}
