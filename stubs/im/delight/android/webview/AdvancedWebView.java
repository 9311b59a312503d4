/*
 * A small working replacement for im.delight.android.webview.AdvancedWebView, which no registry
 * here serves: a WebView that reports its page events to a Listener, runs the page's file chooser
 * through the activity and walks its history on Back. It has only the members that the app calls.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType,
                long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    private ValueCallback<Uri[]> fileUploadCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only page start, finish and error reach the listener in this stub, while the library also
     * reports downloads and external-domain links through it.
     */
    public void setListener(final Activity activity, final Listener listener) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = callback;
                activity.startActivityForResult(Intent.createChooser(params.createIntent(), null),
                        REQUEST_CODE_FILE_PICKER);
                return true;
            }
        });
    }

    /** Hands the chosen file to the page's file input, or nothing when the user cancelled. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        // Only the single data URI is read, so a multi-file pick sent as clip data arrives as null
        // here, while the library passes on every chosen file.
        Uri chosen = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        fileUploadCallback.onReceiveValue(chosen == null ? null : new Uri[] {chosen});
        fileUploadCallback = null;
    }

    /** Goes back in the web history and answers false where it can; else answers true. */
    public boolean onBackPressed() {
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    public void onDestroy() {
        destroy();
    }
}
