/*
 * Wraps one HTTP request map and its response callback as an object that script code sees under
 * the HttpConnection namespace. attachTo registers the class itself. NKCHttpServer builds one
 * instance per request with the two-argument constructor and emits it. The script reads the
 * request, answers through setResponseSync, and dispose then drops both references.
 */
package com.sap.cloud4custex.nkapp.socketserver;

import android.webkit.JavascriptInterface;

import io.cydeto.nkscripting.NKPlugin;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;

import java.util.HashMap;
import java.util.Map;

//Cydeto Script Connection Export
//Wraps NanoHTTPD Request for the HttpConnection script API

public class NKCHttpConnection implements NKScriptExport, NKPlugin {
  //----------------------------------------------------------------------------------------
  //implementation of NKPlugin interface

  private static final String TAG = "com.sap.cloud4custex.nkapp.socketserver.NKCHttpConnection";

  /**
   * Loads the plugin to script context
   * @param nkScriptContext NKScriptContext
   * @throws Exception
   */
  public static void attachTo(NKScriptContext nkScriptContext) throws Exception {
    Map<String,Object> settings = new HashMap<>();
    // The class object is registered rather than an instance. Instances built in Java reach the
    // script as arguments of the server's connection events.
    nkScriptContext.loadPlugin(NKCHttpConnection.class, "io.cydeto.platform.HttpConnection", settings);
  }

  private static NKScriptValue scriptValue;

  @JavascriptInterface
  public String rewriteScriptNameForKey(String key) {
    // The key "init" is renamed to an empty string, and null is returned for any other key. A null
    // key throws.
    if (key.equals("init")) {
      return "";
    } else {
      return null;
    }
  }

  //implementation of toString method
  @Override
  public String toString() {
    return scriptValue.namespace;
  }

  @JavascriptInterface
  @Override
  public void shutdown() {
    // Clears the static field, which all instances of this class share.
    scriptValue = null;
  }

  @JavascriptInterface
  public boolean isExcludedFromScript(String name) {
    return false;
  }

  @Override
  public void setScriptValue(NKScriptValue scriptValue) {
  }

  //----------------------------------------------------------------------------------------
  //implementation of init
  //passing request data

  public NKCHttpConnection() {
    // With this constructor both request and responseHandler stay null, so setResponseSync does
    // nothing and getRequest returns null.
    this.request = null;
  }

  public NKCHttpConnection(Map<String, Object> request, NKCHttpConnectionResponseHandler responseHandler) {
    this.request = request;
    this.responseHandler = responseHandler;
  }

  private Map<String, Object> request = null;

  public Map<String, Object> getRequest() {
    return this.request;
  }

  //----------------------------------------------------------------------------------------
  //implementation of response method

  private NKCHttpConnectionResponseHandler responseHandler = null;


  @JavascriptInterface
  public void setResponseSync(String responseBuffer) {
    // A response that arrives without a handler, or after dispose, is dropped. NKCHttpServer's
    // handler counts its latch down on the first call.
    if (responseHandler != null) {
      responseHandler.setResponse(responseBuffer);
    }
  }

  //----------------------------------------------------------------------------------------
  //Implementation of dispose

  @JavascriptInterface
  public void dispose() {
    // clear() empties the map object itself, so the request map that serveRequest received is
    // emptied too.
    if (request != null) {
      request.clear();
    }
    this.request = null;
    responseHandler = null;
  }
}
