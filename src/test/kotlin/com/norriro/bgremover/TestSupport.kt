/*
 * Shared helpers for the Robolectric tests: a wait on work from other threads, and lookups of the
 * R.id.webView view and its shadow.
 */
package com.norriro.bgremover

import android.app.Activity
import android.os.Looper
import android.webkit.WebView

import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Runs the main looper until the condition holds, as worker threads post to it; fails after 10 s. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        // The sleep gives worker threads time between idles. The condition is checked once more
        // after the loop, so a result that lands late still passes.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(condition())
}

fun webViewOf(activity: Activity): WebView = activity.findViewById(R.id.webView)

fun shadowWebViewOf(activity: Activity): ShadowWebView = shadowOf(webViewOf(activity))
