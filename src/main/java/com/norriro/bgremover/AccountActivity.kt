/*
 * Shows the account web page inside an AdvancedWebView, hides the site's own chrome, and keeps a
 * loader overlay and a title bar in step with page loads. onCreate sets up the view and loads
 * Constant.ACCOUNT_URL. After that the web view calls back into this activity as its Listener:
 * onPageStarted shows the loader, and onPageFinished or onPageError hides it. Lifecycle calls are
 * passed on to the web view. Connectivity is checked twice, once with Constant.isOnline for the
 * inline banner and once with the older network info to show a dialog on the first resume.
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
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import im.delight.android.webview.AdvancedWebView

class AccountActivity : AppCompatActivity(), AdvancedWebView.Listener {

    /**
     * Set in onCreate and cleared the first time onResume finds no network, so the error dialog
     * appears at most once per creation. Retry calls recreate, which sets the flag again.
     */
    private var isAlreadyCreated = false



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accounts)
        isAlreadyCreated = true

        // Constant.isOnline reads ConnectivityManager.activeNetwork, which needs API 23, so on
        // older devices the noInternet banner keeps whatever visibility the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Constant.isOnline(this)){
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.noInternet).visibility = View.VISIBLE
            }
        }

        // The loader is shown before loading starts, and only onPageFinished or onPageError hides
        // it again.
        startLoaderAnimate()
        findViewById<AdvancedWebView>(R.id.webView).settings.javaScriptEnabled = true

        findViewById<AdvancedWebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<AdvancedWebView>(R.id.webView).settings.setSupportZoom(false);

        // Registers this activity for the page callbacks below, so they also run for links
        // followed inside the view.
        findViewById<AdvancedWebView>(R.id.webView).setListener(this, this)
        // A null URL leaves the view empty with the loader still showing, because no page callback
        // will fire to hide it.
        Constant.ACCOUNT_URL?.let { findViewById<AdvancedWebView>(R.id.webView).loadUrl(it) }

        //button back
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<AdvancedWebView>(R.id.webView).onResume()

        // onResume also runs right after onCreate, so a launch without a network shows the dialog
        // at once. Later resumes skip it because the flag has been cleared.
        if (isAlreadyCreated && !isNetworkAvailable()) {
            isAlreadyCreated = false
            showErrorDialog("Error", "No internet connection. Please check your connection.", this@AccountActivity)
        }
    }

    /**
     * Accepts any active network that is connected or still connecting, whatever its transport,
     * unlike Constant.isOnline, which accepts only cellular, Wi-Fi and Ethernet.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first steps through the web view's history. Only when there is no earlier page does
        // the key fall through to default handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<AdvancedWebView>(R.id.webView).canGoBack()) {
            findViewById<AdvancedWebView>(R.id.webView).goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Cancel closes the activity. Settings opens the system settings screen and leaves this
     * activity in place. Retry rebuilds the activity, so onCreate reloads the page and onResume
     * checks the network again.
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
     * The web view is paused before the activity's own onPause runs.
     */
    override fun onPause() {
        findViewById<AdvancedWebView>(R.id.webView).onPause()
        super.onPause()
    }

    override fun onDestroy() {
        findViewById<AdvancedWebView>(R.id.webView).onDestroy()
        super.onDestroy()
    }

    /**
     * Download requests and external page requests get no handling here.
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
        // Hide the site's navigation, tabs, sidebar and footer inside the app
        findViewById<AdvancedWebView>(R.id.webView).loadUrl("javascript:(function() { var head = document.getElementsByClassName('navbar navbar-expand-lg')[0].style.display='none'; var head = document.getElementsByClassName('footer')[0].style.display='none'; var head = document.getElementsByClassName('nav nav-tabs')[0].style.display='none'; var head = document.getElementsByClassName('side-ber')[0].style.display='none'; var head = document.getElementsByClassName('footer-top')[0].style.display='none'; })()")


        val url = findViewById<AdvancedWebView>(R.id.webView).url.toString()
        println(url)

        // The title depends on substrings of the loaded URL: "/login" gives Login, otherwise
        // "/account" gives My Account. A URL containing neither keeps the previous title, and a
        // URL containing both shows Login because that test comes first.
        if (findViewById<AdvancedWebView>(R.id.webView).url.toString().contains("/login")) {
            findViewById<TextView>(R.id.tvTitle).text= "Login"
        }
        else if (findViewById<AdvancedWebView>(R.id.webView).url.toString().contains("/account")) {
            findViewById<TextView>(R.id.tvTitle).text= "My Account"
        }

        endLoaderAnimate()
    }

    /**
     * A failed load hides the loader too, so the overlay does not stay over an error page.
     */
    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
        endLoaderAnimate()
    }
    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        startLoaderAnimate()
    }

    /**
     * Passes activity results on to the web view so it can complete requests it started. The super
     * call is still made even though the lint check is suppressed.
     */
    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        findViewById<AdvancedWebView>(R.id.webView).onActivityResult(requestCode, resultCode, intent)
    }
}
