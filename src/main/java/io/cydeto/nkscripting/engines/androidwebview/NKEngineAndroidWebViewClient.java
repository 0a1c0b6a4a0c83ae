/*
 * Decides how the WebView handles certificate errors and the loss of its render process. An
 * untrusted-certificate error on a URL under the embedded localhost server lets loading continue
 * only if SecurityUtil accepts the certificate; every other SSL error cancels the load and logs a
 * message picked by error type. When the renderer dies, the callback logs the cause, then on the
 * main thread after a delay destroys the old webview and rebuilds it from the static id, options
 * and callback kept on NKEngineAndroidWebView.
 */
package io.cydeto.nkscripting.engines.androidwebview;

import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.security.SecurityUtil;

import io.cydeto.nkscripting.NKApplication;

public class NKEngineAndroidWebViewClient  extends WebViewClient {

    public static final String EMBEDDED_SERVER_HOST = "https://localhost:9043";

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String message = "SSL Error: ";

        // Both conditions must hold; an untrusted error from any other host falls through to the
        // generic cancel below.
        if ((SslError.SSL_UNTRUSTED == error.getPrimaryError()) && error.getUrl().startsWith(EMBEDDED_SERVER_HOST)) {
            // only the app's own certificate, whose public key SecurityUtil generated
            if (SecurityUtil.isLocalhostCertificate(error.getCertificate()))
                handler.proceed();
            else {
                handler.cancel();
                message = "SSL Error: The certificate has not trusted.";
                ExLOG.e("Aurora", message);
            }
            // Returning here keeps the generic path from cancelling a handler that was already
            // resolved.
            return;
        }

        // Error types not listed keep the bare "SSL Error: " prefix as their message.
        if (error.getPrimaryError() == SslError.SSL_EXPIRED)
            message = "SSL Error: The certificate has expired.";
        else if (error.getPrimaryError() == SslError.SSL_IDMISMATCH
                || error.getPrimaryError() == SslError.SSL_NOTYETVALID)
            message = "SSL Error: The certificate Hostname mismatch.";

        handler.cancel();
        ExLOG.e("Aurora", message);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (detail.didCrash()) {
            ExLOG.e("NKEngineAndroidWebviewClient:onRenderProcessGone", "NKWebView rendering process was crashed due to an internal error such as a memory access violation.");
        } else {
            ExLOG.e("NKEngineAndroidWebviewClient:onRenderProcessGone", "NKWebView rendering process was killed by system due to out of memory.");
        }

        // wait for 10 seconds on the UI thread's queue, not by blocking it, then destroy the old webview
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The old instance is destroyed before a replacement is created from the stored
            // values.
            NKEngineAndroidWebView.destoryWebview();

            try {
                ExLOG.d("NKEngineAndroidWebviewClient:onRenderProcessGone",
                        "A new webview instance is being recreated to recover...");
                NKEngineAndroidWebView.addJSContextWebView(NKEngineAndroidWebView.storedId,
                        NKApplication.createInvisibleWebViewInWindow(),
                        NKEngineAndroidWebView.storedOptions,
                        NKEngineAndroidWebView.storedCallback);

            } catch (Exception e) {
                // A failed rebuild is only logged, leaving no webview in place.
                ExLOG.e("NKEngineAndroidWebviewClient:onRenderProcessGone " + e, "Unable to recreate webview. Fatal error and unable to continue now.");
            }
        }, 10000);

        // Returning true reports the loss as handled, so the app process is not killed along with
        // the renderer.
        return true;
    }

}
