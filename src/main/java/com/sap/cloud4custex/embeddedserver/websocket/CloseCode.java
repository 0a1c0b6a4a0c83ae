/*
 * WebSocket close status codes with their numeric values; find maps a number back to its constant.
 */
package com.sap.cloud4custex.embeddedserver.websocket;

/**
 * The status codes of a WebSocket close (RFC 6455).
 */
public enum CloseCode {
    NormalClosure(1000),
    GoingAway(1001),
    ProtocolError(1002),
    UnsupportedData(1003),
    NoStatusRcvd(1005),
    AbnormalClosure(1006),
    InvalidFramePayloadData(1007),
    PolicyViolation(1008),
    MessageTooBig(1009),
    MandatoryExt(1010),
    InternalServerError(1011),
    TLSHandshake(1015);

    private final int code;

    CloseCode(int code) {
        this.code = code;
    }

    public int getValue() {
        return code;
    }

    /**
     * Linear scan over the constants; a number with no constant, such as 1004 or an application
     * code like 4000, gives null.
     */
    public static CloseCode find(int value) {
        for (CloseCode code : values()) {
            if (code.code == value) {
                return code;
            }
        }
        return null;
    }
}
