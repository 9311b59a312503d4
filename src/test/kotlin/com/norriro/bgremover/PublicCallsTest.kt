/*
 * Calls the static helpers of Constant and JavaScriptInterface1 directly with the Robolectric
 * application context and checks their answers. These cover network detection by transport type,
 * the progress text, the blob-reading script, bitmap saving and the choice of root directory.
 */
package com.norriro.bgremover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

import java.io.File

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun isOnlineCountsCellularWifiAndEthernetOnlyAndTheBannerFollowsIt() {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // One active network is reused throughout. Each step replaces its capabilities with a
        // single transport, so the results line up with the transport order: Bluetooth alone
        // counts as offline.
        val network = connectivity.activeNetwork
        val online = listOf(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH).map { transport ->
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addTransportType(transport)
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
            Constant.isOnline(context)
        }
        assertEquals(listOf(true, true, true, false), online)
        // The loop leaves Bluetooth as the only transport, so HomeActivity finds itself offline
        // and shows the banner.
        val banner = Robolectric.buildActivity(HomeActivity::class.java).setup().get().findViewById<View>(R.id.noInternet)
        assertEquals(View.VISIBLE, banner.visibility)

        // With no active network info at all, the answer is offline as well.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(Constant.isOnline(context))
    }

    @Test
    fun progressLineShowsMegabytesWithTwoDecimals() {
        // 1572864 is 1.5 × 1048576 and 3145728 is 3 × 1048576. So the figures are bytes divided by
        // 1048576, shown with two decimals and an "Mb" suffix.
        assertEquals("1.50Mb/3.00Mb", Constant.getProgressDisplayLine(1572864, 3145728))
    }

    @Test
    fun blobScriptIsBuiltOnlyForBlobUrls() {
        val script = JavaScriptInterface1.getBase64StringFromBlobUrl("blob:https://service.example/1")
        // The script fetches the blob with an asynchronous GET and passes the base64 result to the
        // bridge named Android.
        assertTrue(script.contains("xhr.open('GET', 'blob:https://service.example/1', true);"))
        assertTrue(script.contains("Android.getBase64FromBlobData(base64data);"))
        // Any URL without the blob prefix gets a fixed script that only logs.
        assertEquals("javascript: console.log('It is not a Blob URL');",
            JavaScriptInterface1.getBase64StringFromBlobUrl("https://service.example/image.png"))
    }

    @Test
    fun saveImageWritesTheBitmapUnderNorriroWithCounterAndName() {
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Counter 3 and name "cat" give img-3-cat.png under Norriro in the external storage root.
        // The returned path is the absolute one.
        val path = JavaScriptInterface1.saveImage(bitmap, context, "cat", 3)

        assertEquals(File(Environment.getExternalStorageDirectory(), "Norriro/img-3-cat.png").absolutePath, path)
        // A decodable file shows that real image data was written, not just a name.
        assertNotNull(BitmapFactory.decodeFile(path))
    }

    @Test
    fun rootDirIsTheExternalFilesDirOnlyWhileStorageIsMounted() {
        // Unmounted storage falls back to the internal files directory. Mounted storage gives the
        // app's external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        assertEquals(context.filesDir.absolutePath, Constant.getRootDirPath(context))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertEquals(context.getExternalFilesDir(null)!!.absolutePath, Constant.getRootDirPath(context))
    }
}
