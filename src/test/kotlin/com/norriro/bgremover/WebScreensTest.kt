/*
 * Checks behaviour that HomeActivity, HelpActivity, PricingActivity and AccountActivity share, by
 * looping over all four. It covers the loader and the script injected when a page finishes, the
 * URL each screen loads, back-key handling through web history, and the offline dialog on create
 * and resume. The web view clients are driven by calling their callbacks through ShadowWebView,
 * not by real page loads. One test swaps in PageUrlShadowWebView through @Config, so that getUrl
 * keeps the last page URL after an injected script.
 */
package com.norriro.bgremover

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class WebScreensTest {

    /**
     * Order matters: drop(1) later pairs the last three screens with their three URLs.
     */
    private val screens = listOf<Class<out Activity>>(HomeActivity::class.java, HelpActivity::class.java,
        PricingActivity::class.java, AccountActivity::class.java)

    private fun open(screen: Class<out Activity>): Activity = Robolectric.buildActivity(screen).setup().get()

    private fun goOffline() = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    @Test
    fun pageEventsShowTheLoaderInjectTheScreensScriptAndHideTheLoader() {
        for (screen in screens) {
            val activity = open(screen)
            val webView = webViewOf(activity)
            val client = shadowOf(webView).webViewClient
            val loader = activity.findViewById<View>(R.id.loaderImage)

            client.onPageStarted(webView, "https://service.example/page", null)
            assertEquals(View.VISIBLE, loader.visibility)
            // Finishing a page injects a script that hides the first element with class
            // footer-top, and then hides the loader.
            client.onPageFinished(webView, "https://service.example/page")
            assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:(function() { "))
            assertTrue(shadowOf(webView).lastLoadedUrl.contains("getElementsByClassName('footer-top')[0].style.display='none'"))
            assertEquals(View.GONE, loader.visibility)

            client.onPageStarted(webView, "https://service.example/page", null)
            @Suppress("DEPRECATION")
            client.onReceivedError(webView, -2, "host lookup failed", "https://service.example/page")
            assertEquals(View.GONE, loader.visibility)
        }
    }

    @Test
    fun helpPricingAndAccountLoadTheirPagesAndGoBackWithTheBackButton() {
        val urls = listOf(Constant.CONTACT_US_URL, Constant.PRICING_URL, Constant.ACCOUNT_URL)
        for ((screen, url) in screens.drop(1).zip(urls)) {
            val activity = open(screen)
            assertEquals(url, shadowWebViewOf(activity).lastLoadedUrl)
            activity.findViewById<View>(R.id.ivBack).performClick()
            assertTrue(activity.isFinishing)
        }
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("pricing_page_android_app") })
    }

    /** As in a real WebView, a javascript: URL runs in the page and leaves the page's URL as it is. */
    @Implements(WebView::class)
    class PageUrlShadowWebView : ShadowWebView() {
        /**
         * Stays null until a URL that is not javascript: is loaded.
         */
        private var pageUrl: String? = null

        @Implementation
        override fun loadUrl(url: String) {
            // Script URLs still reach super, so lastLoadedUrl keeps recording them as the plain
            // ShadowWebView does.
            if (!url.startsWith("javascript:")) pageUrl = url
            super.loadUrl(url)
        }

        @Implementation
        override fun getUrl() = pageUrl
    }

    @Test
    @Config(shadows = [PageUrlShadowWebView::class])
    fun accountTitleFollowsTheLoginOrAccountPage() {
        val account = open(AccountActivity::class.java)
        val webView = webViewOf(account)
        val title = account.findViewById<TextView>(R.id.tvTitle)
        for ((url, expected) in listOf("https://service.example/login" to "Login", "https://service.example/account" to "My Account")) {
            webView.loadUrl(url)
            // onPageFinished injects a javascript: URL. The title still has to follow the page's
            // own URL, which is why this test needs the shadow above.
            shadowOf(webView).webViewClient.onPageFinished(webView, url)
            assertEquals(expected, title.text.toString())
        }
    }

    @Test
    fun backKeyWalksTheWebHistoryBeforeLeavingTheScreen() {
        for (screen in screens) {
            val activity = open(screen)
            val webView = shadowWebViewOf(activity)
            // With two entries, the first back press moves back in the web view. After that
            // nothing is left to go back to, so the second press finishes the screen.
            webView.pushEntryToHistory("https://service.example/first")
            webView.pushEntryToHistory("https://service.example/second")
            val pressBack = {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }

            pressBack()
            assertEquals(1, webView.goBackInvocations)
            assertFalse(activity.isFinishing)
            pressBack()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun offlineResumeShowsTheDialogOnceAndRetryRecreatesTheScreen() {
        for (screen in screens) {
            open(screen)
            // While the device is online, no screen shows a dialog.
            assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        }
        goOffline()
        for (screen in screens) {
            // The reset makes getLatestDialog and the counts refer to this screen alone.
            ShadowDialog.reset()
            val controller = Robolectric.buildActivity(screen).setup()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("No internet connection. Please check your connection.",
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Pausing and resuming while the dialog is still up must not show a second one.
            controller.pause().resume()
            assertEquals(1, ShadowDialog.getShownDialogs().size)

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Retry recreates the screen. Still offline, the new screen shows a second dialog
            // through posted work, hence the polling wait.
            idleUntil { ShadowDialog.getShownDialogs().size == 2 }
        }
    }

    @Test
    fun offlineDialogCancelFinishesAndSettingsOpensTheSystemSettings() {
        goOffline()
        val activity = open(HelpActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The click handling is posted, so the looper is idled before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
