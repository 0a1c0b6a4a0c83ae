/*
 * Callback interface through which implementers receive a domain and a nullable Boolean flag.
 */
package com.sap.cloud4custex.security.CertPinning;

public interface SSLPinningSettingHandler {
    public void onCertPinningSettingRetrieved(String domain, Boolean enabled);
}
