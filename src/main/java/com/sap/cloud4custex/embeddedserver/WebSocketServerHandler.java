package com.sap.cloud4custex.embeddedserver;

import com.sap.cloud4custex.embeddedserver.websocket.WebSocket;

/**
 * Opens the WebSocket for a handshake on the path it is registered for.
 */
public interface WebSocketServerHandler {
    WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake);
}
