package com.sap.cloud4custex.nkapp.socketserver;

import android.webkit.JavascriptInterface;

/**
 * Implementations are called from the script thread once per request.
 */
public interface NKCHttpConnectionResponseHandler {

  /**
   * Get called back with server response.
   * @param responseBuffer
   */
  @JavascriptInterface
  public void setResponse(String responseBuffer);
}
