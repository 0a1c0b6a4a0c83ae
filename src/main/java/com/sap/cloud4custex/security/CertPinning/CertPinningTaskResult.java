/*
 * Plain mutable holder, filled through its setters and read through its getters. Every field
 * starts null, and no setter checks or clears any other field, so one result may carry a body, a
 * signature and an exception at once.
 */
package com.sap.cloud4custex.security.CertPinning;

import org.json.JSONObject;

/**
 * What CertPinningSettingChecker's task got from a host: the setting body and its signature, or
 * the exception that stopped it.
 */
public class CertPinningTaskResult {
    private String host;
    private JSONObject body;
    /**
     * The body as text, kept beside the parsed JSONObject; nothing here keeps the two in step.
     */
    private String bodyString;
    private String signature;
    private Exception exception;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public String getBodyString() {
        return bodyString;
    }

    public void setBodyString(String bodyString) {
        this.bodyString = bodyString;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
