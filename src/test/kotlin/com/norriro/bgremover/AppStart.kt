/*
 * Drives the launch the way the device would. The launcher intent comes from the package manager,
 * each started activity is rebuilt from its intent's component, and the last screen's visible
 * texts and web view URL are printed rather than asserted.
 */
package com.norriro.bgremover

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

/**
 * The start (not one of the tests): runs the app under Robolectric as Android would from its
 * launcher. Robolectric creates the application class that the manifest names; this opens the
 * launcher activity, lets the splash's 3 s pass, follows the activity that it starts, and prints
 * what the user then sees.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = launch(launcher)
        // Moves the paused main looper's clock forward, so the splash's delayed start runs.
        // nextStartedActivity only records that intent, so launch has to build that activity
        // itself.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val screen = launch(shadowOf(splash).nextStartedActivity)
        println("Activity: " + screen.javaClass.name)
        printTexts(screen.window.decorView)
        val webView = screen.findViewById<WebView>(R.id.webView)
        println("Web view URL: " + shadowOf(webView).lastLoadedUrl)
    }

    private fun launch(intent: Intent): Activity {
        // The intent has to be explicit. An implicit one has no component, so the !! throws.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is hidden, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("Text: " + view.text)
        // Visits the children depth first in their order, so the texts print top to bottom in
        // layout order.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
