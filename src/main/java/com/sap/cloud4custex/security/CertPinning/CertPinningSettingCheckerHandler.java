package com.sap.cloud4custex.security.CertPinning;

/**
 * The Interface to CertPinningSettingChecker
 * to process the Cert Pinning backend certificate setting
 * retrieved from backend.
 */

public interface CertPinningSettingCheckerHandler {
    void onSettingRetrieved(String host, Boolean setting);
}
