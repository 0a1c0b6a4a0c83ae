package com.sap.cloud4custex.embeddedserver;

import java.util.Map;

/**
 * Answers a request given as a map (originalUrl, method, headers, body) with the response JSON.
 */
public interface HttpServeRequestHandler {
    String serveRequest(Map<String, Object> request);
}
