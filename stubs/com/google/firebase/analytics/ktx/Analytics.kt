/* Part of the Firebase Analytics stand-in (see ../FirebaseAnalytics.kt): the ktx entry points. */
package com.google.firebase.analytics.ktx

import android.os.Bundle

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

/** Needs the default FirebaseApp, as the real service does: it throws when there is none. */
val Firebase.analytics: FirebaseAnalytics
    get() {
        FirebaseApp.getInstance()
        // This stub builds a new instance on each access, while the library shares one.
        return FirebaseAnalytics()
    }

class ParametersBuilder {
    val bundle = Bundle()
}
