/*
 * Checks the start of the app: the manifest's application class, Firebase's default app and the
 * splash screen. The splash's Lottie animation must finish loading before the 3 s idle shows the
 * splash opening HomeActivity and finishing itself.
 */
package com.norriro.bgremover

import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.FirebaseApp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun appInitialisesFirebaseAndSplashShowsItsAnimationThenOpensHome() {
        assertTrue(RuntimeEnvironment.getApplication() is NorriroApp)
        assertEquals(FirebaseApp.DEFAULT_APP_NAME, FirebaseApp.getInstance().name)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val animation = splash.findViewById<LottieAnimationView>(R.id.animation_view)
        // The composition arrives through the main looper after loading elsewhere, so the test
        // polls for up to 10 s.
        idleUntil { animation.composition != null }

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
