/*
 * A plain stand-in for the Firebase Analytics service (com.google.firebase:firebase-analytics is
 * not served here): it logs each event and its parameters with android.util.Log and sends
 * nothing anywhere. It has only the members that the app calls.
 */
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "Logging event: $name, params: $params")
    }
}
