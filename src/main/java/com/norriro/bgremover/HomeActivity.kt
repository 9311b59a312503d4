/*
 * Hosts a web page in an AdvancedWebView and saves the files it offers for download into external
 * storage, with a popup menu for help, pricing, account and logout. onCreate sets up analytics,
 * PRDownloader, the scrolling intro text and the offline banner, asks for storage permissions,
 * loads Constant.UPLOAD_URL and then configures the view in browserSettings. The view's download
 * listener sends blob URLs to JavaScriptInterface1, which reports back through
 * onFileDownloadedPath, and sends other URLs through downloadDialog and download, which stream the
 * file with PRDownloader and update the progress views. Both paths end in a snackbar whose OPEN
 * action hands the saved file to a viewer. Lifecycle callbacks pause, resume and cancel the view
 * and the download identified by downloadId.
 */
package com.norriro.bgremover

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.webkit.WebSettings
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.downloader.OnDownloadListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import im.delight.android.webview.AdvancedWebView

import kotlinx.android.synthetic.main.activity_web_view.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The activity is the listener for its own popup menu, for web view events and for the JavaScript
 * bridge's saved-file callback, so all three report back into this one class.
 */
class HomeActivity : AppCompatActivity(), PopupMenu.OnMenuItemClickListener,
    AdvancedWebView.Listener, JavaScriptInterface1.DownloadedPath {
    /**
     * Id of the latest PRDownloader request; it is 0 before any download, and onResume and onPause
     * pass it to resume and pause.
     */
    private var downloadId = 0
    /**
     * Set in onCreate so onResume shows the no-connection dialog at most once per creation; it is
     * cleared when the dialog appears, and Retry recreates the activity, which sets it again.
     */
    private var isAlreadyCreated : Boolean = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * One request code shared by all three permission requests in requestPhonePermissions.
     */
    private val permissionRequestCode = 11

    /**
     * Assigned only inside createImageFile; being lateinit, reading it before that call throws.
     */
    lateinit var currentPhotoPath: String
    /**
     * Target path of the current PRDownloader download, set in downloadDialog and read when the
     * download completes.
     */
    private var filepath=""



    /**
     * Shows the saved-file snackbar for filepath on any broadcast it receives, ignoring the
     * intent's contents.
     */
    var onComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context?, intent: Intent?) {
            showSnack(filepath)
        }
    }
    /**
     * Analytics and PRDownloader are set up before the layout; PRDownloader.initialize must run
     * before any call in download, and both its read and connect timeouts are 30000 ms.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isAlreadyCreated = true

        //Initialize Analytics
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent("home_page_android_app", ParametersBuilder().bundle)

        //Initialize Downloader
        val config = PRDownloaderConfig.newBuilder()
            .setReadTimeout(30000)
            .setConnectTimeout(30000)
            .build()
        PRDownloader.initialize(applicationContext, config)

        setContentView(R.layout.activity_web_view)
        // Single line, endless repeat (-1) and the selected state are all needed for the marquee
        // to scroll.
        intro.setSingleLine(true)
        intro.setMarqueeRepeatLimit(-1)
        intro.setEllipsize(TextUtils.TruncateAt.MARQUEE)
        intro.setSelected(true)

        // The offline banner is only toggled on API 23 and up; on older devices it keeps its
        // layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Constant.isOnline(this)) {
                noInternet.visibility = View.GONE
            } else {
                noInternet.visibility = View.VISIBLE
            }
        }

        // Asks for storage access up front; the download listener checks again and asks again if
        // it is still missing.
        requestPhonePermissions()
        webView.setListener(this, this)


        val url = Constant.UPLOAD_URL
        // With a null URL no page is loaded, but the view is still configured below.
        if (url != null) {
            webView.loadUrl(url)
        }
        // Runs after loadUrl, so the JavaScript interface and download listener are attached after
        // the load has been requested.
        browserSettings()

        menuID.setOnClickListener { view -> openPopup(view) }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        PRDownloader.resume(downloadId)
        // The connection check only runs while isAlreadyCreated is true, so a failed check shows
        // the dialog once until the activity is recreated.
        if (this.isAlreadyCreated) {
            if (!isNetworkAvailable()) {
                this.isAlreadyCreated = false
                showErrorDialog(
                    "Error",
                    "No internet connection. Please check your connection.",
                   this
                )
            }
        }
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; null network
     * info counts as offline.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?) : Boolean {
        // The back key first walks the web view's history; default handling runs only when there
        // is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Cancel finishes the activity, Settings opens the system settings screen, and Retry recreates
     * the activity, which runs onCreate and re-arms the connection check.
     */
    private fun showErrorDialog(
        title: String,
        message: String,
        context: Context
    ) {
        val builder =
            AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton(
            "Cancel"
        ) { _, _ ->
            finish()
        }
        builder.setNeutralButton(
            "Settings"
        ) { _, _ ->
            val intent = Intent(Settings.ACTION_SETTINGS)
            startActivity(intent)
        }
        builder.setPositiveButton(
            "Retry"
        ) { _, _ ->
            recreate()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
    private fun endLoaderAnimate() {
        loaderImage.visibility = View.GONE
    }

    private fun startLoaderAnimate() {
        loaderImage.visibility = View.VISIBLE
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // The item is asserted non-null, so a null item throws; the four known ids return true and
        // any other id returns false.
        return when (item!!.itemId) {
            R.id.help -> {
                openHelpActivity()
                true
            }

            R.id.pricing -> {
                openPricingActivity()
                true
            }
            R.id.action_my_account -> {
                openAccountPage()
                true
            }
            R.id.action_logout -> {
                logout()
                true
            }
            else -> false
        }
    }

    private fun openHelpActivity() {
        startActivity(Intent(this, HelpActivity::class.java))
    }

    /**
     * Cache, history and cookies are cleared before the reload, so the page loads again without
     * the previous login's cookies.
     */
    private fun logout() {
        webView.clearCache(true)
        webView.clearHistory();
        Constant.clearCookies(this)
        webView.reload()
    }

    private fun openAccountPage() {
        startActivity(Intent(this, AccountActivity::class.java))
    }

    private fun openPricingActivity() {
        startActivity(Intent(this, PricingActivity::class.java))
    }

    private fun openPopup(v: View) {
        val popup: PopupMenu = PopupMenu(this, v)
        // This activity is the click listener, so choices arrive in onMenuItemClick.
        popup.setOnMenuItemClickListener(this)
        popup.inflate(R.menu.menu)
        popup.show()
    }

    override fun onPause() {
        webView.onPause()
        PRDownloader.pause(downloadId)

        super.onPause()
    }

    override fun onDestroy() {
        webView.onDestroy()
        // Cancels every PRDownloader request, not only downloadId.
        PRDownloader.cancelAll()
        super.onDestroy()
    }

    override fun onPageFinished(url: String?) {
        // Runs script in the page to hide the navbar, footer, footer-top and one more element by
        // class name; each lookup takes the first match and the statements run in order, so a
        // missing class stops the script at that point.
        webView.loadUrl("javascript:(function() { var head = document.getElementsByClassName('navbar navbar-expand-lg')[0].style.display='none'; var head = document.getElementsByClassName('footer')[0].style.display='none'; var head = document.getElementsByClassName('crisp-x94m06 crisp-ws3gf1')[0].style.display='none'; var head = document.getElementsByClassName('footer-top')[0].style.display='none'; })()")
        endLoaderAnimate()
    }

    /**
     * Errors only stop the loader; no message is shown.
     */
    override fun onPageError(errorCode: Int, description: String, failingUrl: String?) {
        endLoaderAnimate()
    }

    /**
     * Left empty; downloads go through the listener installed in browserSettings.
     */
    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String,
        contentLength: Long,
        contentDisposition: String,
        userAgent: String?
    ) {
    }

    override fun onExternalPageRequest(url: String?) {

    }

    /**
     * The loader stays visible until onPageFinished or onPageError hides it.
     */
    override fun onPageStarted(url: String?, favicon: Bitmap?) {
        startLoaderAnimate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwards the result to the web view so it can finish requests it started itself.
        webView.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        // Only when the view's onBackPressed returns true does the activity's default back
        // handling run.
        if (!webView.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }


    /**
     * Enables JavaScript, DOM storage and databases for the page, exposes JavaScriptInterface1 as
     * window.Android and installs the download listener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun browserSettings() {

        webView.settings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // The activity is passed for both arguments and implements
        // JavaScriptInterface1.DownloadedPath, which is how onFileDownloadedPath gets called.
        webView.addJavascriptInterface(JavaScriptInterface1(this, this), "Android")
        webView.settings.pluginState = WebSettings.PluginState.ON


        // A blob: URL exists only inside the page, so it becomes a script from
        // getBase64StringFromBlobUrl that runs in the page; other URLs go to downloadDialog. On
        // API 23+ both need WRITE_EXTERNAL_STORAGE, and when it is missing the download is dropped
        // and permission is requested instead, so the user must start it again.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            //Download Action
            if (url.contains("blob:")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        webView.loadUrl(JavaScriptInterface1.getBase64StringFromBlobUrl(url))
                    } else {
                        requestPhonePermissions()
                    }
                } else {
                    webView.loadUrl(JavaScriptInterface1.getBase64StringFromBlobUrl(url))
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        downloadDialog(url, userAgent, contentDisposition, mimetype)
                    } else {
                        requestPhonePermissions()
                    }
                } else {
                    downloadDialog(url, userAgent, contentDisposition, mimetype)
                }
            }
        }
    }

    /**
     * Asks separately for write, read and notification-policy access, each only if not yet
     * granted; the answer is not handled here, and later checkSelfPermission calls see it.
     */
    private fun requestPhonePermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                permissionRequestCode
            )
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                permissionRequestCode
            )
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_NOTIFICATION_POLICY),
                permissionRequestCode
            )
        }

    }



    /**
     * Shows the progress panel in indeterminate mode, makes sure the NorriroEditor folder in
     * external storage exists, creates an empty target file and starts the download into it.
     */
    @SuppressLint("SetTextI18n", "ResourceType")
    private fun downloadDialog(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?
    ) {

        progress.visibility = View.VISIBLE
        progressBarOne.setIndeterminate(true);
        var dirPath = Environment.getExternalStorageDirectory().toString() + "/NorriroEditor"
        var dir = File(dirPath)

        if (!(dir.exists())) {
            dir.mkdirs()
        }
        // The timestamp keeps names unique; at 123 ms the file is norriro_edited123.png. The
        // extension is always .png, whatever the mimetype.
        filepath = dirPath + File.separator + "norriro_edited" + System.currentTimeMillis() + ".png"
        val myfile = File(filepath)
        try {
            // If creating the empty file throws, the exception is swallowed and the download still
            // starts.
            myfile.createNewFile()
        } catch (e: java.lang.Exception) {
        }

        if (url != null) {
            // Only the file name is passed on; PRDownloader writes into dirPath under that name.
            val fileName = File(filepath).name
            download(url,dirPath,fileName)
        }

    }

        private fun download(url:String, dirPath:String,  fileName:String){
            progressBarOne.getIndeterminateDrawable().setColorFilter(
                Color.BLUE,
                PorterDuff.Mode.SRC_IN
            )

            // The returned id is kept in downloadId so the lifecycle methods can pause, resume or
            // cancel this download.
            downloadId = PRDownloader.download(url, dirPath, fileName)
                .build()
                .setOnStartOrResumeListener {
                }
                .setOnPauseListener {
                }
                .setOnCancelListener {
                }
                .setOnProgressListener { progress ->
                    val progressPercent = progress.currentBytes * 100 / progress.totalBytes
                    progressBarOne.setProgress((progressPercent).toInt())

                    textViewProgressOne.text = Constant.getProgressDisplayLine(progress.currentBytes, progress.totalBytes)
                    // The bar leaves indeterminate mode on the first progress event.
                    progressBarOne.setIndeterminate(false);
                }
                .start(object : OnDownloadListener {
                    override fun onDownloadComplete() {
                        // Hides the panel and offers to open the file at filepath.
                        progress.visibility = View.GONE
                        showSnack(filepath)
                    }

                    override fun onError(error: com.downloader.Error?) {
                        // An error resets the progress UI, hides it and tells the user.
                        textViewProgressOne.text = ""
                        progressBarOne.setProgress(0)
                        progressBarOne.setIndeterminate(false);
                        progress.visibility = View.GONE
                        Snackbar.make(consParent, "Download failed", Snackbar.LENGTH_LONG).show()
                    }
                })


    }


    /**
     * Both the message and the action text are green, and OPEN opens the given path through
     * openImage.
     */
    private fun showSnack(filepath: String) {
        val snack = Snackbar.make(consParent, "File has been saved", Snackbar.LENGTH_LONG)
            .setAction("OPEN") {
                openImage(File(filepath))
            }
        snack.setActionTextColor(Color.GREEN)
        val snackbarView = snack.view
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.GREEN)
        snack.show()
    }

    /**
     * Same snackbar as showSnack, for files the JavaScript bridge saved from blob downloads.
     */
    override fun onFileDownloadedPath(path: File) {
        val snack = Snackbar.make(consParent, "File has been saved", Snackbar.LENGTH_LONG)
            .setAction("OPEN") {
                openImage(path)
            }
        snack.setActionTextColor(Color.GREEN)
        val snackbarView = snack.view
        val textView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        textView.setTextColor(Color.GREEN)
        snack.show()
    }

    /**
     * Creates an empty file in the app's external Pictures folder, named JPEG_ plus a
     * yyyyMMdd_HHmmss stamp, an underscore, a random part from createTempFile and .jpg, and keeps
     * its absolute path in currentPhotoPath. If storageDir is null, createTempFile uses the system
     * temp folder, and it throws IOException when the file cannot be made.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Save a file: path for use with ACTION_VIEW intents
            currentPhotoPath = absolutePath
        }
    }

    /**
     * The file is shared as a FileProvider content URI under authority packageName + ".provider"
     * with read permission granted, and its MIME type comes from the extension, so a .png file
     * opens as image/png. getUriForFile throws if the file is outside the provider's configured
     * paths.
     */
    private fun openImage(file: File) {
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            setDataAndType(
                FileProvider.getUriForFile(
                    this@HomeActivity,
                    applicationContext.packageName + ".provider",
                    file
                ),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
            )
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(intent)
    }



}
