// Stand-in for firebase-auth's phone sign-in, which no registry here serves: a sign-in service is
// not rebuilt. Only the members the app calls. There is no phone network, so the "SMS" with the
// code is written to the Android log under the tag PhoneAuthStandIn.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)

class PhoneAuthCredential internal constructor(val verificationId: String, val smsCode: String)

class FirebaseAuth private constructor() {
    fun signInWithCredential(credential: PhoneAuthCredential): Task<Unit> {
        val result = TaskCompletionSource<Unit>()
        if (PhoneAuthProvider.codes[credential.verificationId] == credential.smsCode) {
            result.setResult(Unit)
        } else {
            result.setException(FirebaseAuthInvalidCredentialsException("The verification code is invalid"))
        }
        return result.task
    }

    companion object {
        private val instance = FirebaseAuth()
        fun getInstance() = instance
    }
}

class PhoneAuthOptions private constructor(val phoneNumber: String,
                                           val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this
        fun setActivity(activity: Activity) = this
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber, callbacks!!)
    }

    companion object {
        fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

object PhoneAuthProvider {
    internal val codes = ConcurrentHashMap<String, String>()

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /** Only "+" and at most 15 digits, the first not 0, is a number in international form. */
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val main = Handler(Looper.getMainLooper())
        if (!options.phoneNumber.matches(Regex("\\+[1-9][0-9]{0,14}"))) {
            main.post { options.callbacks.onVerificationFailed(
                FirebaseAuthInvalidCredentialsException("Invalid phone number: ${options.phoneNumber}")) }
            return
        }
        val verificationId = UUID.randomUUID().toString()
        val code = Random.nextInt(1_000_000).toString().padStart(6, '0')
        codes[verificationId] = code
        Log.i("PhoneAuthStandIn", "SMS to ${options.phoneNumber}: $code")
        main.post { options.callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    /** As the real one, refuses to build a credential without a verification id and a code. */
    fun getCredential(verificationId: String, code: String): PhoneAuthCredential {
        require(verificationId.isNotEmpty() && code.isNotEmpty()) { "A verification id and a code are needed" }
        return PhoneAuthCredential(verificationId, code)
    }
}
