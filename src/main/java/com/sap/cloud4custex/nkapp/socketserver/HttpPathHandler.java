package com.sap.cloud4custex.nkapp.socketserver;

import com.sap.cloud4custex.embeddedserver.HttpServeRequestHandler;

/**
 * This is the HTTP side of the path registry. NKCHttpServer registers itself for each path the
 * script asks for.
 */
public interface HttpPathHandler {
    /**
     * Register serveRequest method of {@link HttpServeRequestHandler} to the path to call the serveRequest
     * whenever a server request is made.
     * @param path Server path
     * @param serveRequestHandler server handler
     */
    void registerPathHandler(String path, HttpServeRequestHandler serveRequestHandler);

    /**
     * Unregister paths.
     */
    void unregisterHandlers();
}
