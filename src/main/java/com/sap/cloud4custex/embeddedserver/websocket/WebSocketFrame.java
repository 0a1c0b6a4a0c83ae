package com.sap.cloud4custex.embeddedserver.websocket;

import fi.iki.elonen.NanoWSD;

/**
 * A frame received on a WebSocket.
 */
public class WebSocketFrame extends NanoWSD.WebSocketFrame {

    public WebSocketFrame(NanoWSD.WebSocketFrame frame) {
        super(frame);
    }
}
