/*
 * Holds app-wide settings and helpers: service URLs chosen by a fixed build environment, cookie
 * clearing for the web views, a connectivity check, and formatting for storage paths and download
 * progress. Everything used from outside lives in the companion object, so callers reach it as
 * Constant.X without creating an instance. The URL properties are computed once, when the
 * companion is first loaded, from the private environment value.
 */
package com.norriro.bgremover

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager

import androidx.core.content.ContextCompat

import java.util.Locale

class Constant {

    private fun isNetworkAvailable(mContext: Context): Boolean {
        val connectivityManager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }

    /**
     * Selects which host every URL getter returns. Each getter's when covers exactly these two
     * values, so adding a value requires a new branch in every getter.
     */
    enum class ENVIRONMENT {
        STAGING, PRODUCTION
    }

    companion object {

        /**
         * This must stay declared above the URL properties. Companion initializers run in source
         * order, and a getter called before this field is set would read null and fail in its
         * when.
         */
        private val environment = ENVIRONMENT.PRODUCTION

        /**
         * These properties are mutable, so assigning one at runtime changes what later screens
         * load; the environment is not consulted again.
         */
        var UPLOAD_URL: String? = getUploadUrl()
        var ACCOUNT_URL: String? = getAccountUrl()
        var  PRICING_URL: String? =  getPricingUrl()
        var CONTACT_US_URL: String? = getContactUs()

        private  fun getUploadUrl():String?{
            return when (environment) {
                ENVIRONMENT.PRODUCTION -> "https://service.example/upload"

                ENVIRONMENT.STAGING -> "http://staging.example:5000/upload"
            }
        }

        private fun getAccountUrl():String?{
            return when (environment) {
                ENVIRONMENT.PRODUCTION -> "https://service.example/account"

                ENVIRONMENT.STAGING -> "http://staging.example:5000/account"
            }
        }

        private fun getPricingUrl():String?{
            return when (environment) {
                ENVIRONMENT.PRODUCTION -> "https://service.example/pricing"

                ENVIRONMENT.STAGING -> "http://staging.example:5000/pricing"
            }
        }

        private fun getContactUs():String?{
            return when (environment) {
                ENVIRONMENT.PRODUCTION -> "https://service.example/contact-us"

                ENVIRONMENT.STAGING -> "http://staging.example:5000/contact-us"
            }
        }

        fun clearCookies(context: Context) {
            // On API 22 and later, cookies are removed and flushed directly. Older devices wrap
            // the removal in a CookieSyncManager start, stop and sync cycle so the change is
            // written out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.d("TAG", "Using clearCookies code for API >=22")
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {

                Log.d("TAG", "Using clearCookies code for API <22")
                val cookieSyncMngr: CookieSyncManager =
                    CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()
                val cookieManager: CookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        }

        /**
         * Returns true only when the active network has a cellular, Wi-Fi or Ethernet transport.
         * No active network, missing capabilities, or only some other transport all give false.
         * activeNetwork needs API 23, which is why the activities call this only behind an M
         * check.
         */
        fun isOnline(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (connectivityManager != null) {
                val capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                        return true
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_WIFI")
                        return true
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        Log.i("Internet", "NetworkCapabilities.TRANSPORT_ETHERNET")
                        return true
                    }
                }
            }
            return false
        }


        fun getRootDirPath(context: Context): String {
            // Uses the app's first external files directory when external storage is mounted, and
            // otherwise falls back to internal files storage.
            return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val file = ContextCompat.getExternalFilesDirs(context.applicationContext, null)[0]
                file.absolutePath
            } else {
                context.applicationContext.filesDir.absolutePath
            }
        }

        /**
         * Formats both counts as megabytes joined by a slash. For example, 1572864 of 3145728
         * bytes gives "1.50Mb/3.00Mb".
         */
        fun getProgressDisplayLine(currentBytes: Long, totalBytes: Long): String {
            return getBytesToMBString(currentBytes) + "/" + getBytesToMBString(totalBytes)
        }

        private  fun getBytesToMBString(bytes: Long): String {
            // Divides by 1024 squared in floating point and rounds to two decimals. Locale.ENGLISH
            // keeps the decimal point a dot on every device locale, so 524288 bytes always reads
            // "0.50Mb".
            return String.format(Locale.ENGLISH, "%.2fMb", bytes / (1024.00 * 1024.00))
        }
    }
}
