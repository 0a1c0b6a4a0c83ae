/*
 * Routes each request of the embedded HTTP server. The token check runs first, and a rejected
 * request reaches no handler. Otherwise the first URI path segment picks a handler, then the
 * default handler, then nanohttpd's own serve. Handlers get a proxy session whose parseBody yields
 * the raw body bytes.
 */
package com.sap.cloud4custex.embeddedserver;

import android.net.Uri;

import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The nanohttpd server with the embedded server token check and handlers chosen by the first
 * path segment of the request (a path registered with registerPathHandler, else the default
 * handler).
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    protected String c4c_token;
    protected String sap_xsrf;

    /**
     * Concurrent map, so paths may be registered while other threads serve requests. Keys are
     * single segments without slashes, e.g. "api".
     */
    private final Map<String, HttpServerHandler> pathHandlers = new ConcurrentHashMap<>();
    private HttpServerHandler defaultHandler;

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    public void registerPathHandler(String path, HttpServerHandler handler) {
        pathHandlers.put(path, handler);
    }

    public void setDefaultHandler(HttpServerHandler handler) {
        defaultHandler = handler;
    }

    /**
     * The status of the code, also for codes nanohttpd has no constant for (e.g. 502, 504).
     */
    public static Response.IStatus convertStatusCode(final int code) {
        // lookup returns null for codes without a Status constant; those get the anonymous status
        // below.
        Response.Status status = Response.Status.lookup(code);
        if (status != null) {
            return status;
        }
        return new Response.IStatus() {
            @Override
            public String getDescription() {
                // nanohttpd writes the description into the status line, so 502 gives a status
                // line with code 502 and no reason phrase.
                return code + " ";
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }

    protected abstract boolean shouldSkipEmbeddedServerTokenVerification(IHTTPSession session);

    protected abstract boolean verifyEmbeddedServerToken(IHTTPSession session);

    protected abstract Response sendForbiddenResponse(String message);

    protected abstract boolean fromAssets(String asset);

    @Override
    public Response serve(IHTTPSession session) {
        if (!shouldSkipEmbeddedServerTokenVerification(session) && !verifyEmbeddedServerToken(session)) {
            return sendForbiddenResponse("invalid embedded server token");
        }
        IHTTPSession request = withRawBody(session);
        // Routing uses the original session's path. "/api/x" gives segments ["api", "x"] and looks
        // up "api"; "/" gives no segments and goes straight to the default handler.
        List<String> segments = Uri.parse(session.getUri()).getPathSegments();
        HttpServerHandler handler = segments.isEmpty() ? null : pathHandlers.get(segments.get(0));
        if (handler == null) {
            handler = defaultHandler;
        }
        return handler != null ? handler.serveRequest(request) : super.serve(request);
    }

    /**
     * The session as the handlers see it: its parseBody puts the raw request body, as byte[],
     * under "content".
     */
    @SuppressWarnings("unchecked")
    private static IHTTPSession withRawBody(final IHTTPSession session) {
        return (IHTTPSession) Proxy.newProxyInstance(IHTTPSession.class.getClassLoader(),
                new Class<?>[]{IHTTPSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("parseBody")) {
                        // nanohttpd keeps header names in lower case. Without content-length the
                        // array is empty and nothing is read. readFully blocks until the whole
                        // length arrives and throws EOFException if the stream ends first.
                        String length = session.getHeaders().get("content-length");
                        byte[] content = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
                        new DataInputStream(session.getInputStream()).readFully(content);
                        ((Map<String, Object>) args[0]).put("content", content);
                        return null;
                    }
                    try {
                        // Every other method goes to the real session. Unwrapping
                        // InvocationTargetException lets callers catch the session's own exception
                        // rather than a reflection wrapper.
                        return method.invoke(session, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }
}
