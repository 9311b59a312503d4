/*
 * Exercises the home screen under Robolectric. Each test builds HomeActivity through openHome,
 * which can grant storage first, then calls the WebView's clients and download listener directly.
 * It then checks the permission requests, files, notifications and snackbar that follow. Plain URL
 * downloads are served by a local HttpServer, which stopServer shuts after every test. Blob
 * downloads are answered by calling the page bridge by hand. Saved files are read from
 * NorriroEditor under one shared temporary external storage, which is emptied before each test so
 * that savedFiles().single() sees only that test's file.
 */
package com.norriro.bgremover

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.widget.ListView
import android.widget.TextView

import com.google.android.material.R as MaterialR
import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Port 0 lets the system pick a free loopback port, which the tests read back through
     * server.address.port. A backlog of 0 means the system default. Nothing is served until a test
     * adds contexts and calls start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun keepOneExternalStorage() {
        // Every test points at the same directory. Deleting NorriroEditor drops files that earlier
        // tests saved, so counts and single() start from nothing.
        ShadowEnvironment.setExternalStorageDirectory(externalStorage)
        File(externalStorage.toFile(), "NorriroEditor").deleteRecursively()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun openHome(storageGranted: Boolean = true): HomeActivity {
        if (storageGranted) {
            // The grant has to come before the activity is built, so that onCreate already sees
            // it. With storageGranted false, WRITE_EXTERNAL_STORAGE stays denied.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * Only names of the form norriro_edited, digits, .png count. listFiles gives null when the
     * folder does not exist, and orEmpty turns that into an empty list.
     */
    private fun savedFiles() = File(Environment.getExternalStorageDirectory(), "NorriroEditor")
        .listFiles().orEmpty().filter { it.name.matches(Regex("norriro_edited\\d+\\.png")) }

    private fun snackbarText(home: Activity): CharSequence? {
        // The snackbar appears through posted main-looper work, so one second is idled first. The
        // result is null when no snackbar text view exists.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return home.findViewById<TextView>(MaterialR.id.snackbar_text)?.text
    }

    companion object {
        /** A device keeps one external storage, and FileProvider keeps the root that it first saw. */
        private val externalStorage = Files.createTempDirectory("external-storage")
    }

    @Test
    fun homeLogsItsEventAsksForPermissionsAndLoadsTheUploadPage() {
        // Storage is left denied, so the last recorded request is the one checked below: code 11
        // asking only for ACCESS_NOTIFICATION_POLICY.
        val home = openHome(storageGranted = false)

        // The analytics event is checked through log output. The test passes when any message
        // under the FirebaseAnalytics tag contains the event name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("home_page_android_app") })
        val intro = home.findViewById<TextView>(R.id.intro)
        // A marquee only scrolls while its view is selected, hence both checks.
        assertEquals(TextUtils.TruncateAt.MARQUEE, intro.ellipsize)
        assertTrue(intro.isSelected)
        // Robolectric starts with a connected network, so the offline banner stays hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.noInternet).visibility)
        val request = shadowOf(home).lastRequestedPermission
        assertEquals(11, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_NOTIFICATION_POLICY), request.requestedPermissions)
        val webView = shadowWebViewOf(home)
        assertEquals(Constant.UPLOAD_URL, webView.lastLoadedUrl)
        assertTrue(webViewOf(home).settings.javaScriptEnabled)
        assertTrue(webView.getJavascriptInterface("Android") is JavaScriptInterface1)
    }

    @Test
    fun fileChooserOfTheUploadFormIsAnsweredThroughTheActivityResult() {
        val home = openHome()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        // Reads the chrome client afresh on each call and records every answer in order, null
        // included. So answers[0] belongs to the first chooser and answers[1] to the second.
        val chooserOf = { shadowWebViewOf(home).webChromeClient.onShowFileChooser(webViewOf(home), { answers.add(it) }, params) }
        val image = Uri.parse("content://media/external/images/1")

        chooserOf()
        // The activity wraps the form's intent in a chooser and starts it for a result, so the
        // chooser's own intent is what gets answered.
        val picked = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picked.intent.action)
        shadowOf(home).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(image))
        chooserOf()
        // A cancelled result with no data must reach the callback as null rather than leave it
        // unanswered.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertArrayEquals(arrayOf(image), answers[0])
        assertNull(answers[1])
    }

    @Test
    fun menuOpensTheScreensAndLogoutClearsCookiesAndReloads() {
        val home = openHome()
        home.findViewById<View>(R.id.menuID).performClick()
        // The popup's content is either the list itself or a view that holds android.R.id.list.
        // The elvis operator covers both.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val list = popup as? ListView ?: popup.findViewById(android.R.id.list)
        val titles = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("Help", "Pricing", "My account", "Logout"), titles)

        // nextStartedActivity takes the oldest started intent off the queue. Clicking the first
        // three items one by one therefore pairs each item with the screen it opens.
        val started = listOf(0, 1, 2).map {
            list.performItemClick(null, it, 0)
            shadowOf(home).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(HelpActivity::class, PricingActivity::class, AccountActivity::class).map { it.java.name }, started)

        // The cookie is set first, so the null afterwards shows that logout removed it.
        CookieManager.getInstance().setCookie(Constant.UPLOAD_URL, "session=1")
        list.performItemClick(null, 3, 0)
        assertNull(CookieManager.getInstance().getCookie(Constant.UPLOAD_URL))
        assertTrue(shadowWebViewOf(home).wasClearCacheCalled())
        assertTrue(shadowWebViewOf(home).wasClearHistoryCalled())
        // Exactly one reload: logout reloads once, and the page load during setup does not count
        // as a reload.
        assertEquals(1, shadowWebViewOf(home).reloadInvocations)
    }

    @Test
    fun downloadOfAPlainUrlIsSavedShownAndOpenedAndAnErrorHidesThePanel() {
        // Byte values follow the index and wrap past 127. The 3000-byte length is sent as
        // Content-Length, which is where the progress total below comes from.
        val image = ByteArray(3000) { it.toByte() }
        server.createContext("/image.png") { exchange ->
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        // A 404 with length -1 sends no body. A status outside 2xx ends the download with onError.
        server.createContext("/missing.png") { exchange -> exchange.sendResponseHeaders(404, -1); exchange.close() }
        server.start()
        val home = openHome()
        val panel = home.findViewById<View>(R.id.progress)
        val progressLine = home.findViewById<TextView>(R.id.textViewProgressOne)
        val download = { path: String ->
            shadowWebViewOf(home).downloadListener.onDownloadStart(
                "http://127.0.0.1:${server.address.port}$path", "agent", "", "image/png", 0)
        }

        download("/image.png")
        // The panel shows as soon as the download starts, before any byte arrives.
        assertEquals(View.VISIBLE, panel.visibility)
        // The transfer runs on a worker thread that posts progress and completion to the main
        // looper. idleUntil keeps running that looper until the panel is hidden.
        idleUntil { panel.visibility == View.GONE }
        assertArrayEquals(image, savedFiles().single().readBytes())
        assertEquals(Constant.getProgressDisplayLine(3000, 3000), progressLine.text.toString())
        assertEquals("File has been saved", snackbarText(home))
        home.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The content URI is built from the provider authority, the norriro_editor path name and
        // the saved file's name.
        assertEquals("content://com.norriro.bgremover.provider/norriro_editor/" + savedFiles().single().name, open.data.toString())

        download("/missing.png")
        assertEquals(View.VISIBLE, panel.visibility)
        idleUntil { panel.visibility == View.GONE }
        // An error clears the progress line instead of leaving the earlier 3000-of-3000 text.
        assertEquals("", progressLine.text.toString())
    }

    @Test
    fun downloadWithoutTheStoragePermissionAsksForItAndStartsNothing() {
        val home = openHome(storageGranted = false)
        // This keeps the request made during onCreate. assertNotSame then proves the download made
        // a fresh request.
        val onCreateRequest = shadowOf(home).lastRequestedPermission
        shadowWebViewOf(home).downloadListener.onDownloadStart("https://service.example/image.png", "", "", "image/png", 0)

        assertNotSame(onCreateRequest, shadowOf(home).lastRequestedPermission)
        assertEquals(View.GONE, home.findViewById<View>(R.id.progress).visibility)
        assertTrue(savedFiles().isEmpty())
    }

    @Test
    fun blobDownloadIsReadByThePageSavedNotifiedAndShown() {
        val home = openHome()
        val blobUrl = "blob:https://service.example/4f2c"
        // The downloader cannot fetch a blob URL. Instead the web view loads the script that reads
        // the blob inside the page.
        shadowWebViewOf(home).downloadListener.onDownloadStart(blobUrl, "", "", "image/png", 0)
        assertEquals(JavaScriptInterface1.getBase64StringFromBlobUrl(blobUrl), shadowWebViewOf(home).lastLoadedUrl)

        val image = byteArrayOf(1, 2, 3, 4, 5)
        val bridge = shadowWebViewOf(home).getJavascriptInterface("Android") as JavaScriptInterface1
        // Plays the page's part by handing the bridge a data URL whose base64 body is the five
        // bytes.
        bridge.getBase64FromBlobData("data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP))

        val saved = savedFiles().single()
        assertArrayEquals(image, saved.readBytes())
        val notifications = home.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("NORRIRO", notification.extras.getString(Notification.EXTRA_TITLE))
        // The notification's pending intent points at the saved file, so tapping it opens that
        // exact file.
        assertEquals(saved.name, shadowOf(notification.contentIntent).savedIntent.data!!.lastPathSegment)
        assertEquals("File has been saved", snackbarText(home))

        // Below M storage access comes with the install, and the blob is read the same way.
        val sdk = Build.VERSION.SDK_INT
        // LOLLIPOP_MR1 is API 22, below M, so no runtime storage check runs. SDK_INT is static, so
        // finally puts the real value back even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1)
        try {
            shadowWebViewOf(home).downloadListener.onDownloadStart("$blobUrl-2", "", "", "image/png", 0)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // A different blob URL is used, so a changed lastLoadedUrl proves the second call loaded
        // its own script.
        assertEquals(JavaScriptInterface1.getBase64StringFromBlobUrl("$blobUrl-2"), shadowWebViewOf(home).lastLoadedUrl)
    }
}
