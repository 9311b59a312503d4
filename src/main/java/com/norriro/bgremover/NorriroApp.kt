/*
 * Initialises Firebase once, when the application process starts.
 */
package com.norriro.bgremover

import android.app.Application

import com.google.firebase.FirebaseApp

class NorriroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
