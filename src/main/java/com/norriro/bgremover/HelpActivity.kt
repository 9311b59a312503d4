/*
 * Shows the contact-us web page inside an AdvancedWebView with a loader overlay and a no-internet
 * banner, and hides the site's header, footer and promotional sections after each load. It loads
 * Constant.CONTACT_US_URL in onCreate and acts as the web view's Listener: page start shows the
 * loader, and page finish or error hides it. Lifecycle events are passed on to the web view. If
 * the first resume finds no network, a dialog offering Cancel, Settings or Retry appears once per
 * creation. The title is left as the layout sets it.
 */
package com.norriro.bgremover

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import im.delight.android.webview.AdvancedWebView

class HelpActivity : AppCompatActivity(), AdvancedWebView.Listener {

    /**
     * Set in onCreate and cleared by the first onResume that sees no network. This limits the
     * error dialog to one showing until recreate runs onCreate again.
     */
    private var isAlreadyCreated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        isAlreadyCreated = true

        // The banner check is skipped below API 23 because Constant.isOnline relies on
        // activeNetwork; on those devices the layout's default visibility stands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Constant.isOnline(this)){
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.VISIBLE
            }
        }

        // Shown before the first load; only the page callbacks further down hide it.
        startLoaderAnimate()
        findViewById<AdvancedWebView>(R.id.webView).settings.javaScriptEnabled = true

        findViewById<AdvancedWebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<AdvancedWebView>(R.id.webView).settings.setSupportZoom(false);

        // With the listener set, loads started by links inside the view also drive the loader
        // callbacks.
        findViewById<AdvancedWebView>(R.id.webView).setListener(this, this)
        // If the URL is null, nothing loads and the loader stays visible because no callback
        // fires.
        Constant.CONTACT_US_URL?.let { findViewById<AdvancedWebView>(R.id.webView).loadUrl(it) }

        //button back
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdvancedWebView>(R.id.webView).onResume()

        // Because onResume follows onCreate at launch, an offline start shows the dialog at once.
        if (isAlreadyCreated && !isNetworkAvailable()) {
            isAlreadyCreated = false
            showErrorDialog("Error", "No internet connection. Please check your connection.", this)
        }
    }

    /**
     * Accepts any network that is connected or connecting, of any transport, so it can disagree
     * with the banner's stricter transport check.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back moves through the page history first and consumes the key. With no history left,
        // the key falls through and the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<AdvancedWebView>(R.id.webView).canGoBack()) {
            findViewById<AdvancedWebView>(R.id.webView).goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Settings starts the system settings screen without closing this one, so returning resumes
     * here. Retry calls recreate, which runs onCreate and onResume again.
     */
    private fun showErrorDialog(title: String, message: String, context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)


        builder.setNegativeButton("Cancel") { _, _ ->
            // User clicked Cancel button
            finish()
        }

        builder.setNeutralButton("Settings", { _, _ ->
            startActivity(Intent(Settings.ACTION_SETTINGS))
        })

        builder.setPositiveButton("Retry") { _, _ ->
            // User clicked Retry button
            recreate()
        }

        builder.create().show()


    }

    private fun endLoaderAnimate() {
        findViewById<RelativeLayout>(R.id.loaderImage).visibility = View.GONE
    }

    private fun startLoaderAnimate() {
        findViewById<RelativeLayout>(R.id.loaderImage).visibility = View.VISIBLE
    }

    /**
     * Pauses the web view before the activity's own onPause runs.
     */
    override fun onPause() {
        findViewById<AdvancedWebView>(R.id.webView).onPause()
        super.onPause()
    }

    /**
     * Tears down the web view before the activity itself is destroyed.
     */
    override fun onDestroy() {
        findViewById<AdvancedWebView>(R.id.webView).onDestroy()
        super.onDestroy()
    }


    /**
     * Neither download requests nor external page requests are handled on this screen.
     */
    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
    }

    override fun onExternalPageRequest(url: String?) {

    }

    override fun onPageFinished(url: String?) {
        // Hide the site's navigation, footer and marketing sections inside the app
        findViewById<AdvancedWebView>(R.id.webView).loadUrl("javascript:(function() { var head = document.getElementsByClassName('navbar navbar-expand-lg')[0].style.display='none'; var head = document.getElementsByClassName('footer')[0].style.display='none'; var head = document.getElementsByClassName('new-features')[0].style.display='none'; var head = document.getElementsByClassName('curb-bg accordian bg-gray')[0].style.display='none'; var head = document.getElementsByClassName('testimonials')[0].style.display='none'; var head = document.getElementsByClassName('footer-top')[0].style.display='none'; })()")

        // The loader is hidden after every finished page, including pages reached through links.
        endLoaderAnimate()
    }

    /**
     * An error also hides the loader, so it does not stay over a failed page.
     */
    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        endLoaderAnimate()
    }
    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        startLoaderAnimate()
    }

    /**
     * Passes results back to the web view so it can finish requests it started. The super call is
     * kept even though the lint check is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        findViewById<AdvancedWebView>(R.id.webView).onActivityResult(requestCode, resultCode, intent)
    }


    private fun logout() {
    }


    private fun startActivityNewPage(){
        startActivity(Intent(this, HelpActivity::class.java))
    }

}
