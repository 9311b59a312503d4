/*
 * Shows the pricing web page in a WebView, with a loader image and back-key navigation through the
 * page history. onCreate logs an analytics event, shows or hides the offline banner and starts the
 * first load. The AdvancedWebView listener callbacks show and hide the loader around each load,
 * and once a page finishes they inject a script that hides site sections. The isAlreadyCreated
 * flag limits the no-connection dialog to the first onResume after creation, and the dialog's
 * Retry recreates the activity so the whole sequence starts again.
 */
package com.norriro.bgremover

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.ktx.Firebase

import im.delight.android.webview.AdvancedWebView

import kotlinx.android.synthetic.main.activity_pricing.*

class PricingActivity : AppCompatActivity(), AdvancedWebView.Listener{
    // Set in onCreate and cleared by the first onResume that finds no network. recreate() builds a
    // new instance, so the flag is set again after Retry.
    private var isAlreadyCreated: Boolean = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pricing)
        isAlreadyCreated = true

        firebaseAnalytics = Firebase.analytics
        // Logs the event with an empty parameter bundle.
        firebaseAnalytics.logEvent("pricing_page_android_app", ParametersBuilder().bundle)

        // The banner is only updated on API 23 and above; on older versions it keeps the
        // visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Constant.isOnline(this)) {
                noInternet.visibility = View.GONE
            } else {
                noInternet.visibility = View.VISIBLE
            }
        }

        // The loader stays visible until onPageFinished or onPageError hides it.
        startLoaderAnimate()
        webView.settings.javaScriptEnabled = true
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView.settings.setSupportZoom(false)
        webView.setListener(this, this)
        // When PRICING_URL is null, nothing is loaded and the loader stays visible.
        Constant.PRICING_URL?.let { webView.loadUrl(it) }
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // For example, if the first resume after onCreate is offline, the dialog shows and the
        // flag clears, so later offline resumes show no further dialog.
        if (isAlreadyCreated && !isNetworkAvailable()) {
            isAlreadyCreated=false
            showErrorDialog("Error", "No internet connection. Please check your connection.",this)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        // A network that is connected or still connecting counts as available; a null active
        // network means none.
        return netInfo != null && netInfo.isConnectedOrConnecting
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key first walks back through the WebView history; only when none is left does
        // the default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun logout(){

    }

    // Cancel closes the activity, Settings opens the system settings and leaves it open, and Retry
    // recreates it so that onCreate and the network check run again.
    private fun showErrorDialog(title:String, message:String, context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton("Cancel") {
            _,_ -> finish()
        }
        builder.setNeutralButton("Settings") {
            _,_ -> startActivity(Intent(Settings.ACTION_SETTINGS))
        }
        builder.setPositiveButton("Retry") {
            _,_ -> recreate()
        }
        val dialog = builder.create()
        dialog.show()
    }

    // Left empty, so download requests from the page are ignored.
    override fun onDownloadRequested(
            url: String?,
            suggestedFilename: String?,
            mimeType: String?,
            contentLength: Long,
            contentDisposition: String?,
            userAgent: String?
    ) {

    }

    private fun endLoaderAnimate(){
        loaderImage.visibility = View.GONE
    }

    private fun startLoaderAnimate(){
        loaderImage.visibility = View.VISIBLE
    }

    private fun startActivityNewPage(){
        val intent = Intent(this, PricingActivity::class.java)
        startActivity(intent)
    }

    override fun onPause() {
        // The web view is paused before, and destroyed in onDestroy before, the superclass call.
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        webView.onDestroy()
        super.onDestroy()
    }

    // Left empty, so external page requests get no handling here.
    override fun onExternalPageRequest(url: String?) {

    }

    // Each statement hides the first element with the given class list. If one is missing, reading
    // style on undefined throws and the later statements do not run. The loader is hidden either
    // way, because the Kotlin side does not wait for the script.
    override fun onPageFinished(url: String?) {
        // hide the site's navigation, footer and marketing sections
        webView.loadUrl("javascript:(function() { " +
                "var head = document.getElementsByClassName('navbar navbar-expand-lg')[0].style.display='none'; " +
                "var head = document.getElementsByClassName('footer')[0].style.display='none'; " +
                "var head = document.getElementsByClassName('new-features')[0].style.display='none'; " +
                "var head = document.getElementsByClassName('curb-bg accordian bg-gray')[0].style.display='none'; " +
                "var head = document.getElementsByClassName('testimonials')[0].style.display='none'; " +
                "var head = document.getElementsByClassName('footer-top')[0].style.display='none'; " +
                "})()")
        endLoaderAnimate()
    }

    // Hiding the loader on error as well keeps it from staying on screen after a failed load.
    override fun onPageError(errorCode: Int, desc: String?, failingUrl: String?) {
        endLoaderAnimate()
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        startLoaderAnimate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards the result so the web view receives results of activities it started.
        webView.onActivityResult(requestCode, resultCode, data)
    }

}
