/*
 * Adapts one web socket from the embedded server for script code. Incoming text frames are emitted
 * to the script as "message" events through the script value given by setScriptValue, and send
 * writes text back to the peer. NKCWebSocketServer creates one instance for each handshake and
 * emits it as a connection. Open, close, pong and exceptions are only logged.
 */
package com.sap.cloud4custex.nkapp.socketserver;

import android.webkit.JavascriptInterface;

import com.sap.cloud4custex.embeddedserver.NanoHTTPD;
import com.sap.cloud4custex.embeddedserver.websocket.CloseCode;
import com.sap.cloud4custex.embeddedserver.websocket.WebSocket;
import com.sap.cloud4custex.embeddedserver.websocket.WebSocketFrame;
import com.sap.cloud4custex.logger.ExLOG;

import io.cydeto.nkscripting.NKPlugin;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

//Cydeto Script Connection Export
public class NKCWebSocketConnection extends WebSocket implements NKScriptExport, NKPlugin {
  /**
   * Per-instance script value, set by setScriptValue and cleared by shutdown. onMessage
   * dereferences it on every frame.
   */
  private NKScriptValue scriptValue;

    public NKCWebSocketConnection(NanoHTTPD.IHTTPSession handshakeRequest) {
      super(handshakeRequest);
    }

    public static final String NAMESPACE = "io.cydeto.platform.WebSocketConnection";

    @JavascriptInterface
    public void _init() {
      ExLOG.d("NKCWebSocketConnection:init ", "init");
    }

    public static void attachTo(NKScriptContext nkScriptContext) throws Exception {

      Map<String,Object> settings = new HashMap<String, Object>();
      nkScriptContext.loadPlugin(NKCWebSocketConnection.class, "io.cydeto.platform.WebSocketConnection", settings);
    }

    @JavascriptInterface
    public String rewriteScriptNameForKey(String key) {
      // "init" maps to an empty name, and every other key maps to null.
      if (key.equals("init")) {
        return "";
      } else {
        return null;
      }
    }

    @Override
    protected void onOpen() {
        ExLOG.d("NKCWebSocketConnection:onOpen ", "onOpen");
    }

    @Override
    protected void onClose(CloseCode closeCode, String reason, boolean initiatedByRemote) {
        ExLOG.d("NKCWebSocketConnection:OnClose ", "Websocket onClose");
    }

    @Override
    protected void onMessage(WebSocketFrame webSocketFrame) {
        // Only the text payload goes on to the script, not the frame.
        String msg = webSocketFrame.getTextPayload();
        ExLOG.d("NKCWebSocketConnection:OnMessage ", "onMessage: "+ msg);
        // Emits on this connection's own script value, with "message" as the event name and the
        // payload as the only argument.
        this.scriptValue.invokeMethod("emit", new Object[]{"message", msg});
    }

    @Override
    protected void onPong(WebSocketFrame webSocketFrame) {
        ExLOG.d("NKCWebSocketConnection:onPong ", "onPong");
    }

    @Override
    protected void onException(IOException e) {
        ExLOG.e("NKCWebSocketConnection:onException " + e, "web socket exception");
    }

    @JavascriptInterface
    @Override
    public void send(String msg) {
        ExLOG.d("NKCWebSocketConnection:send ", "send message");
        try {
            // An IOException is caught and logged here, so the script caller is not told that the
            // send failed.
            super.send(msg);
        } catch (IOException ioException) {
            ExLOG.e("NKCWebSocketConnection:send:IOException " + ioException, "Unable to send websocket message");
        }
    }

    @Override
    public String toString() {

      // Every instance returns the same namespace constant, whatever its connection.
      return NAMESPACE;
    }

    @JavascriptInterface
    @Override
    public void shutdown() {
      // Only drops the script value. The socket itself is not closed here.
      this.scriptValue = null;
    }

    @Override
    public void setScriptValue(NKScriptValue nkScriptValue) {
      this.scriptValue = nkScriptValue;
    }

    @JavascriptInterface
    public boolean isExcludedFromScript(String name) {
      return false;
    }

}
