package com.sap.cloud4custex.nkapp.socketserver;

import com.sap.cloud4custex.embeddedserver.WebSocketServerHandler;

/**
 * This is the WebSocket side of the path registry. NKCWebSocketServer registers itself on "/".
 */
public interface WebSocketPathHandler {

    /**
     * Register a {@link WebSocketServerHandler} for the path so it handles
     * the web socket requests made to it.
     * @param path Server path
     * @param webSocketServerHandler server handler
     */
    void registerHandler(String path, WebSocketServerHandler webSocketServerHandler);
}
