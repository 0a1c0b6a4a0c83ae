/*
 * Adapts nanohttpd's WebSocket callbacks for subclasses. Each nanohttpd override converts its
 * argument to this package's CloseCode or WebSocketFrame, then calls the matching abstract
 * overload that subclasses implement.
 */
package com.sap.cloud4custex.embeddedserver.websocket;

import com.sap.cloud4custex.embeddedserver.NanoHTTPD;

import fi.iki.elonen.NanoWSD;

/**
 * A nanohttpd WebSocket whose close, message and pong events come with this package's CloseCode
 * and WebSocketFrame.
 */
public abstract class WebSocket extends NanoWSD.WebSocket {

    public WebSocket(NanoHTTPD.IHTTPSession handshakeRequest) {
        super(handshakeRequest);
    }

    protected abstract void onClose(CloseCode code, String reason, boolean initiatedByRemote);

    protected abstract void onMessage(WebSocketFrame message);

    protected abstract void onPong(WebSocketFrame pong);

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        // A null code stays null, and so does a code this package's CloseCode lacks, since find
        // returns null for it.
        onClose(code == null ? null : CloseCode.find(code.getValue()), reason, initiatedByRemote);
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
        onMessage(new WebSocketFrame(message));
    }

    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) {
        onPong(new WebSocketFrame(pong));
    }
}
