// Stand-in for firebase-appcheck-safetynet, which no registry here serves: a plain factory object.
package com.google.firebase.appcheck.safetynet

import com.google.firebase.appcheck.AppCheckProviderFactory

class SafetyNetAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = SafetyNetAppCheckProviderFactory()
        fun getInstance() = instance
    }
}
