package com.sap.cloud4custex.embeddedserver;

/**
 * Answers the requests of the paths it is registered for on the embedded server.
 */
public interface HttpServerHandler {
    NanoHTTPD.Response serveRequest(NanoHTTPD.IHTTPSession session);
}
