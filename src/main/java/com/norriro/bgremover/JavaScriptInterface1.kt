/*
 * Turns images held in a web page's blob URLs into PNG files on external storage and announces
 * each one. getBase64StringFromBlobUrl builds a script that the page runs to read the blob as a
 * data URL and pass it back to getBase64FromBlobData. That method decodes the data, writes the
 * file, posts a notification that opens the file through a FileProvider, and only then hands the
 * file to the DownloadedPath callback. saveImage is a separate path that writes a Bitmap as PNG
 * into another folder and registers it with the media scanner.
 */
package com.norriro.bgremover

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

/**
 * The context supplies storage, the FileProvider authority and the notification service;
 * downloadedPath hears about a file only after it exists on disk.
 */
class JavaScriptInterface1(private val context: Context, private val downloadedPath: DownloadedPath) {

    /**
     * Receives each decoded file once its notification has been posted.
     */
    interface DownloadedPath {
        fun onFileDownloadedPath(file: File)
    }

    /**
     * Entry point for the page's script, which calls it through an object named Android, so this
     * interface must be registered under that name for the call to arrive. WebView runs such
     * methods on its own background thread rather than the UI thread.
     */
    @JavascriptInterface
    fun getBase64FromBlobData(base64Data: String) {
        convertBase64StringToImageAndStoreIt(base64Data)
    }

    private fun convertBase64StringToImageAndStoreIt(base64Image: String) {
        val cal = Calendar.getInstance()
        // Notification id for this save; the same value is used again to cancel the notification
        // on older devices.
        val id = (cal.timeInMillis / 100).toInt()
        // The folder sits at the root of external storage and is created, with any missing
        // parents, on first use.
        val dwldsPath = Environment.getExternalStorageDirectory().toString() + "/NorriroEditor"
        val dir = File(dwldsPath)
        if (!dir.exists())
            dir.mkdirs()
        // The millisecond timestamp keeps each save in its own file, e.g.
        // norriro_edited<millis>.png.
        val filePath = dwldsPath + File.separator + "norriro_edited" + System.currentTimeMillis()+".png"
        val downloadedFile = File(filePath)
        try {
            downloadedFile.createNewFile()
        } catch (e: Exception) {
            // ignored: the stream below creates the file if needed
        }
        // Strips the prefix that FileReader.readAsDataURL adds, so only the Base64 payload is
        // decoded. Only this exact PNG prefix is removed, matched case-sensitively and only at its
        // first occurrence.
        val imageBytes = Base64.decode(base64Image.replaceFirst("data:image/png;base64,", "", false), Base64.DEFAULT)

        // Opens in overwrite mode, not append; use closes the stream even if write throws.
        FileOutputStream(downloadedFile, false).use { os ->
            os.write(imageBytes)
            os.flush()
        }

        // The notification and callback below only happen when the file is really on disk.
        if (downloadedFile.exists()) {
            val openFile = Intent()
            openFile.action = Intent.ACTION_VIEW
            // The content URI comes from the FileProvider whose authority is the package name plus
            // ".provider". The MIME type is looked up from the extension, so "png" gives image/png
            // and a viewer app can be chosen.
            openFile.setDataAndType(FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", downloadedFile), MimeTypeMap.getSingleton().getMimeTypeFromExtension(downloadedFile.extension))
            // The read grant lets the viewing app open the content URI without storage permission
            // of its own.
            openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // With request code 1 and FLAG_CANCEL_CURRENT, each save cancels the pending intent of
            // the previous one, so only the latest notification's tap stays live.
            val pi = PendingIntent.getActivity(context, 1, openFile, PendingIntent.FLAG_CANCEL_CURRENT)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // From Android O a notification needs a channel, so the channel is created before
            // notify; creating an existing channel again changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val mNotificationChannel: NotificationChannel = NotificationChannel("MYCHANNEL",  "name", NotificationManager.IMPORTANCE_HIGH)
                val notification = Notification.Builder(context, "MYCHANNEL")
                        .setContentText("You have download a new image")
                        .setContentTitle("NORRIRO").setContentIntent(pi)
                        .setChannelId("MYCHANNEL")
                        .setSmallIcon(R.drawable.logo_64).build()
                notificationManager.createNotificationChannel(mNotificationChannel)
                notificationManager.notify(id, notification)
            }
            else {
                // Below O the channel id is ignored, and DEFAULT_ALL asks for the default sound,
                // vibration and lights.
                val notification = NotificationCompat.Builder(context, "MYCHANNEL")
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.logo_64)
                        .setContentTitle("NORRIRO")
                        .setContentText("You have download a new image")
                        .setContentIntent(pi)
                notificationManager.notify(id, notification.build())
                // dismiss the notification again after one second
                Handler().postDelayed(
                        Runnable { notificationManager.cancel(id) }, 1000L)
            }

            // Runs last, after the file is written and the notification is posted.
            downloadedPath.onFileDownloadedPath(downloadedFile)
        }
    }

    companion object {
        /**
         * Builds a javascript: URL for loading into the WebView. A blob URL can only be resolved
         * inside the page that created it, so the fetch and the FileReader conversion run there,
         * and the resulting data URL is handed back to getBase64FromBlobData. For example, a URL
         * beginning "blob:" gets the fetch script, while one beginning "http" gets a script that
         * only logs.
         */
        fun getBase64StringFromBlobUrl(blobUrl: String): String {
            return if (blobUrl.startsWith("blob"))
                "javascript: var xhr = new XMLHttpRequest();" +
                        "xhr.open('GET', '" + blobUrl + "', true);" +
                        "xhr.setRequestHeader('Content-type','application/image');" +
                        "xhr.responseType = 'blob';" +
                        "xhr.onload = function(e) {" +
                        "    if (this.status == 200) {" +
                        "        var blobImage = this.response;" +
                        "        var reader = new FileReader();" +
                        "        reader.readAsDataURL(blobImage);" +
                        "        reader.onloadend = function() {" +
                        "            base64data = reader.result;" +
                        "            Android.getBase64FromBlobData(base64data);" +
                        "        }" +
                        "    }" +
                        "};" +
                        "xhr.send();"
            else
                "javascript: console.log('It is not a Blob URL');"
        }

        /**
         * Compresses the bitmap to PNG in memory and writes it as img-<counter>-<filename>.png, so
         * counter 3 and filename "cat" give img-3-cat.png. It then asks the media scanner to index
         * the file and returns the absolute path, or an empty string after an IOException. PNG is
         * lossless, so the quality value 80 has no effect.
         */
        fun saveImage(myBitmap: Bitmap, mContext: Context, filename: String, counter: Int): String {
            val bytes = ByteArrayOutputStream()
            myBitmap.compress(Bitmap.CompressFormat.PNG, 80, bytes)
            val imageDirectory = java.io.File(Environment.getExternalStorageDirectory().toString() + "/Norriro")
            if (!imageDirectory.exists()) {
                imageDirectory.mkdirs()
            }
            try {
                // A repeated counter and filename reuse the same name; createNewFile then returns
                // false and the stream truncates the old file.
                val f = File(imageDirectory, "img" + "-" + counter.toString()+"-"+filename + ".png")
                f.createNewFile()
                FileOutputStream(f).use { fo ->
                    fo.write(bytes.toByteArray())
                    MediaScannerConnection.scanFile(mContext, arrayOf(f.getPath()), arrayOf("image/png"), null)
                }
                return f.getAbsolutePath()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }
    }

}
