package com.sap.cloud4custex.embeddedserver;

import fi.iki.elonen.NanoWSD;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nanohttpd WebSocket server on localhost. A handshake goes to the handler registered for its
 * path, else to the one registered for "/"; without either it is answered 404.
 */
public class WebSocketServer extends NanoWSD {

    private final Map<String, WebSocketServerHandler> handlers = new ConcurrentHashMap<>();

    public WebSocketServer(int port) {
        super("localhost", port);
    }

    public void registerHandler(String path, WebSocketServerHandler handler) {
        handlers.put(path, handler);
    }

    private WebSocketServerHandler handlerFor(IHTTPSession handshake) {
        WebSocketServerHandler handler = handlers.get(handshake.getUri());
        return handler != null ? handler : handlers.get("/");
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (handlerFor(session) == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        return super.serve(session);
    }

    @Override
    protected NanoWSD.WebSocket openWebSocket(IHTTPSession handshake) {
        return handlerFor(handshake).openWebSocket(handshake);
    }
}
