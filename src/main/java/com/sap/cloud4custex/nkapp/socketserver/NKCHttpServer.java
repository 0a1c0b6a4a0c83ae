package com.sap.cloud4custex.nkapp.socketserver;

import android.webkit.JavascriptInterface;

import com.sap.cloud4custex.embeddedserver.HttpServeRequestHandler;
import com.sap.cloud4custex.logger.ExLOG;

import io.cydeto.nkscripting.NKPlugin;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class implements the registration functionality to the NanoHTTPD server and processes server requests.
 * Triggers JavaScript callback which registered with this server
 */
public class NKCHttpServer implements NKScriptExport, HttpServeRequestHandler, NKPlugin {

  private static final String TAG = "NKCHttpServer";

  private static NKScriptValue scriptValue;
  private final HttpPathHandler pathHandler;
  // How long serveRequest waits for the script's answer before it returns none.
  private static long responseTimeoutSeconds = 300;

  public NKCHttpServer(HttpPathHandler pathHandler) {
    this.pathHandler = pathHandler;
  }

  /**
   * This method register and initialize Script context to the HttpPathHandler.
   * A plugin is attached to the node context. It allows to talk bidirectional between java and JS
   *
   * @param pathHandler handler the server paths are registered with
   * @param nkScriptContext NKScriptContext
   * @throws Exception
   */
  public static void attachTo(HttpPathHandler pathHandler, NKScriptContext nkScriptContext) throws Exception {
    NKCHttpServer plugin = new NKCHttpServer(pathHandler);
    Map<String, Object> settings = new HashMap<>();
    // scriptValue is static, so the last attached server owns emission for every instance.
    scriptValue = nkScriptContext.loadPlugin(plugin, "io.cydeto.platform.httpServer", settings);
  }

  @Override
  @JavascriptInterface
  public void shutdown() {
    // This unregisters every path from the handler, not only the paths this plugin registered.
    scriptValue = null;
    pathHandler.unregisterHandlers();
  }

  @JavascriptInterface
  public void dispose() {
    scriptValue = null;
  }

  @Override
  public void setScriptValue(NKScriptValue nkScriptValue) {
  }

  //----------------------------------------------------------------------------------------
  //server paths

  /**
   * Starts listening the given paths with a registered listener
   *
   * @param registeredPaths paths that needs be registered.
   */
  @JavascriptInterface
  public void registerPathsSync(List<String> registeredPaths) {
    // This throws if registeredPaths is null. A path given twice is registered twice with the same
    // handler.
    ExLOG.d(TAG, "Register paths in nanohttpd: " + registeredPaths.toString());
    for (String registeredPath : registeredPaths) {
        pathHandler.registerPathHandler(registeredPath, this);
    }
  }

  /**
   * Triggers a connection event with the registered script value.
   * This method creates a NKCHttpConnection and notifies the script listeners with that.
   * NKCHttpConnection now listens and process the request further.
   *
   * @param request HTTP request contains path and other paramteres
   * @return data received from the JS, the response.
   */
  @Override
  public String serveRequest(Map<String, Object> request) {
    // serveRequest blocks the server thread until the script calls setResponseSync exactly once.
    // If the script never responds, it returns null after responseTimeoutSeconds.
    final CountDownLatch latch = new CountDownLatch(1);
    // A one-element array is used so the anonymous handler can write the response back to the
    // waiting thread.
    final String[] response = new String[1];

    NKCHttpConnection conn = new NKCHttpConnection(request, new NKCHttpConnectionResponseHandler() {
        @Override
        public void setResponse(String responseBuffer) {
            ExLOG.d(TAG, "PERF: Response got from webview before processing: " + Thread.currentThread().getName() + " : " + System.currentTimeMillis());
            response[0] = responseBuffer;
            latch.countDown();
        }
    });
    long tsbegin = System.currentTimeMillis();
    ExLOG.d(TAG, "PERF: Request sent to webview "+   Thread.currentThread().getName() + " : " + tsbegin);
    // Notify all script listeners
    scriptValue.invokeMethod("emit", new Object[]{"connection", conn, conn.getRequest()});

    try {
      // On interrupt, the method falls through and returns null, or any value written before the
      // interrupt. The interrupt flag is not restored.
      latch.await(responseTimeoutSeconds, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      ExLOG.e(TAG, e + "Latch failed");
    }
    ExLOG.d(TAG, "PERF: Got response from webview. Took: " +  Thread.currentThread().getName() + " : "+ (System.currentTimeMillis() - tsbegin) + "ms");
    return response[0];
  }

}
