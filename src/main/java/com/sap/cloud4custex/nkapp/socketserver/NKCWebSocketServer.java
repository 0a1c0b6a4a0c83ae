/*
 * Bridges the embedded server's web socket handshakes to script code. The constructor registers
 * the instance for path "/" with the given WebSocketPathHandler. attachTo loads the instance as
 * the webSocketServer plugin and keeps the returned script value. Each handshake yields a new
 * NKCWebSocketConnection, which is emitted as a "connection" event and then returned to the
 * server.
 */
package com.sap.cloud4custex.nkapp.socketserver;

import android.webkit.JavascriptInterface;

import com.sap.cloud4custex.embeddedserver.NanoHTTPD;
import com.sap.cloud4custex.embeddedserver.WebSocketServerHandler;
import com.sap.cloud4custex.embeddedserver.websocket.WebSocket;
import com.sap.cloud4custex.logger.ExLOG;

import io.cydeto.nkscripting.NKPlugin;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;

import java.util.HashMap;
import java.util.Map;

public class NKCWebSocketServer implements NKScriptExport, NKPlugin, WebSocketServerHandler {

  /**
   * Static and shared by all instances, so each attachTo call overwrites the value that
   * openWebSocket uses.
   */
  private static NKScriptValue scriptValue;

  public NKCWebSocketServer(WebSocketPathHandler pathHandler) {
    pathHandler.registerHandler("/", this);

  }

  public static void attachTo(WebSocketPathHandler pathHandler, NKScriptContext nkScriptContext) throws Exception {
    NKCWebSocketServer plugin = new NKCWebSocketServer(pathHandler);
    Map<String,Object> settings = new HashMap<>();
     scriptValue = nkScriptContext.loadPlugin(plugin, "io.cydeto.platform.webSocketServer", settings);
  }

  @Override
  @JavascriptInterface
  public void shutdown() {
    ExLOG.d("NKCWebSocketServer:shutdown", "Socket server shutting down");
  }

  @Override
  public WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
    NKCWebSocketConnection ws = new NKCWebSocketConnection(handshake);
    // The emit happens before the socket is returned to the server.
    scriptValue.invokeMethod("emit", new Object[]{"connection", ws});
    return ws;
  }

  @Override
  public void setScriptValue(NKScriptValue scriptValue) {
  }

}
