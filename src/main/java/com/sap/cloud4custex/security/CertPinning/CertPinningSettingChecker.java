package com.sap.cloud4custex.security.CertPinning;

import android.os.AsyncTask;
import android.util.Base64;

import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for checking the Certificate Pinning setting from the backend.
 * The Certificate Pinning setting is retrieved from the backend,
 * which is using SAP Passport chain as the signing certificate.
 */

public class CertPinningSettingChecker {
    private static CertPinningSettingChecker sSharedInstance = null;

    /**
     * Cached backend settings are stored in a map.
     * Key: hostname, Value: whether cert pinning is enabled for the given host.
     */
    private Map<String, Boolean> cachedBackendSettings = new HashMap<>();

    // get instance
    public static final CertPinningSettingChecker getInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new CertPinningSettingChecker();
        }
        return sSharedInstance;
    }

    // private constructor
    private CertPinningSettingChecker() {
    }

    /**
     * check the cert pinning setting for the given host
     */
    public void checkSetting(final String host, final CertPinningSettingCheckerHandler handler) throws IllegalArgumentException {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Host cannot be null");
        }

        final CertPinningTaskHandler taskHandler = new CertPinningTaskHandler() {
            @Override
            public void onCertPinningSettingRetrieved(CertPinningTaskResult result) {
                Boolean backendSetting = false;

                if (result.getException() == null && verifySignature(result)) {
                    // only read setting if signature is verified
                    // If signature verification failed, backendSetting will still be false
                    backendSetting = getBackendPinningSetting(result.getBody());
                }

                if (result.getException() == null) {
                    // save result to cache
                    cachedBackendSettings.put(result.getHost(), backendSetting);
                } else {
                    // a failed request (network error, timeout, error status) gives no setting:
                    // the default applies and the next check asks again
                    backendSetting = null;
                }

                // notify back to caller
                if (handler != null) {
                    handler.onSettingRetrieved(result.getHost(), backendSetting);
                }
            }
        };

        if (cachedBackendSettings.containsKey(host)) {
            // Host already checked, read check result from cache
            if (handler != null) {
                handler.onSettingRetrieved(host, cachedBackendSettings.get(host));
            }
        } else {
            // Retrieve backend setting
            CertPinningSettingTask certPinningSettingTask =
                    new CertPinningSettingTask(host, taskHandler);
            certPinningSettingTask.execute();
        }
    }

    static class CertPinningSettingTask extends AsyncTask<Object, Void, CertPinningTaskResult> {
        private String host;
        private CertPinningTaskHandler taskHandler;

        CertPinningSettingTask(String host, CertPinningTaskHandler taskHandler) {
            if (host == null) {
                throw new IllegalArgumentException("host cannot be empty");
            }
            this.host = host;
            this.taskHandler = taskHandler;
        }

        @Override
        protected CertPinningTaskResult doInBackground(Object[] objects) {
            CertPinningTaskResult result = new CertPinningTaskResult();
            result.setHost(host);

            HttpsURLConnection con = null;
            BufferedReader reader = null;

            try {
                //Create connection
                URL url = new URL("https://" + this.host + getCertPinningSettingPath());

                con = (HttpsURLConnection) url.openConnection();

                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { // successful
                    reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuilder jsonResult = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonResult.append(line);
                    }

                    String bodyString = jsonResult.toString();
                    JSONObject body = new JSONObject(bodyString);

                    String signature = con.getHeaderField("x-c4c-signature");

                    result.setBody(body);
                    result.setBodyString(bodyString);
                    result.setSignature(signature);
                } else {
                    String errMessage = "Cert Pinning Setting Connection Exception";
                    result.setException(new Exception(errMessage));
                }
            } catch (Exception ex) {
                ExLOG.e("CertPinningSettingChecker:doInBackground " + ex, ex.getMessage());
                result.setException(ex);
            } finally {
                try {
                    if (con != null) {
                        con.disconnect();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception ex) {
                    ExLOG.e("CertPinningSettingChecker:doInBackground " + ex, ex.getMessage());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CertPinningTaskResult result) {
            if (taskHandler != null) {
                taskHandler.onCertPinningSettingRetrieved(result);
            }
        }

        private String getCertPinningSettingPath() {
            return "/sap/public/ap/ui/appcfg?certPinningCheck=X";
        }

    }

    // handler interface for task
    interface CertPinningTaskHandler {
        void onCertPinningSettingRetrieved(CertPinningTaskResult result);
    }

    // verify the signature and certificate in the HTTP response
    private boolean verifySignature(CertPinningTaskResult taskResult) {
        try {
            // verify the signature
            String signingCertStr = getSigningCertificate(taskResult.getBody());

            if (!isCertIssuedByCa(signingCertStr)) {
                // Certificate is not a valid SAP Passport Chain certificate, reject the response
                return false;
            }

            // verify signature
            byte[] bodyByteArr = taskResult.getBodyString().getBytes(StandardCharsets.UTF_8);
            PublicKey signingPublicKey = getPublicKey(signingCertStr);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(signingPublicKey);
            sig.update(bodyByteArr);

            byte[] signatureBytes = getSignature(taskResult);
            return sig.verify(signatureBytes);

        } catch (Exception ex) {
            ExLOG.e("CertPinningSettingChecker:verifySignature " + ex, ex.getMessage());
        }
        return false;
    }

    // decode the Base64 signature header of the HTTP response
    private byte[] getSignature(CertPinningTaskResult taskResult) throws IllegalArgumentException {
        String signatureString = taskResult.getSignature();
        return Base64.decode(signatureString, Base64.DEFAULT);
    }

    // get the certificate in the HTTP response (signing certificate)
    private String getSigningCertificate(JSONObject body) throws JSONException, IOException {
        String backendCertStr = body.getString("base64_cert");
        backendCertStr = formatCertificate(backendCertStr);
        return backendCertStr;
    }

    // get the setting value from the HTTP response
    private Boolean getBackendPinningSetting(JSONObject body) {
        Boolean certPinningSetting = false;
        try {
            String certPinningSettingStr = body.getString("cert_pinning_enabled");
            if (certPinningSettingStr.equals("X")) {
                certPinningSetting = true;
            }
        } catch (Exception ex) {
            ExLOG.e("CertPinningSettingChecker:getBackendPinningCertificate " + ex, ex.getMessage());
        }

        return certPinningSetting;
    }

    // generate public key from a certificate string
    private PublicKey getPublicKey(String cert) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X509");
        InputStream backendCertInStream = new ByteArrayInputStream(cert.getBytes(StandardCharsets.UTF_8));
        Certificate certificate = cf.generateCertificate(backendCertInStream);
        return certificate.getPublicKey();
    }

    // Check if the certificate is issued by SAP Passport CA
    private boolean isCertIssuedByCa(String backendCert) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X509");

        InputStream inStreamCaCert = new ByteArrayInputStream(getCaCert().getBytes(StandardCharsets.UTF_8));
        Certificate caCert = cf.generateCertificate(inStreamCaCert);

        InputStream inStreamBackendCert = new ByteArrayInputStream(backendCert.getBytes(StandardCharsets.UTF_8));
        Certificate backendCertificate = cf.generateCertificate(inStreamBackendCert);

        Boolean success = false;
        try {
            backendCertificate.verify(caCert.getPublicKey());
            success = true;
        } catch (Exception ex) {
            ExLOG.e("CertPinningSettingChecker:isCertIssuedByCa " + ex, ex.getMessage());
        }

        return success;
    }

    // return the SAP Passport Certificate, used to verify backend certificate
    private String getCaCert() {
        return "-----BEGIN CERTIFICATE-----\n" +
                "MIICZjCCAc+gAwIBAgIECAAAATANBgkqhkiG9w0BAQUFADBFMQswCQYDVQQGEwJE\n" +
                "RTEcMBoGA1UEChMTU0FQIFRydXN0IENvbW11bml0eTEYMBYGA1UEAxMPU0FQIFBh\n" +
                "c3Nwb3J0IENBMB4XDTAwMDcxODEwMDAwMFoXDTIxMDQwMTEwMDAwMFowRTELMAkG\n" +
                "A1UEBhMCREUxHDAaBgNVBAoTE1NBUCBUcnVzdCBDb21tdW5pdHkxGDAWBgNVBAMT\n" +
                "D1NBUCBQYXNzcG9ydCBDQTCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEA/2rT\n" +
                "TxBHa450XQCJ/ENotmAwKpFdyKWdU7KC4p8X0VEz/DB4Zu5Digq91f9wxsAYyvbh\n" +
                "hvoZ5nZimr1sFiWw60gCryDI2qINowZX/sWmYGqguVyBrTxjjEwnAYQXno53RFR5\n" +
                "p0Aa9RLfLNSITWeHeELKT5ahpGckGdrh4R6+vSMCAwEAAaNjMGEwDwYDVR0TAQH/\n" +
                "BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAfYwHQYDVR0OBBYEFBpERaZXcXBWARx4JHpR\n" +
                "NkzANdBeMB8GA1UdIwQYMBaAFBpERaZXcXBWARx4JHpRNkzANdBeMA0GCSqGSIb3\n" +
                "DQEBBQUAA4GBACwoEOHrYBA0pt7ClKyLfO2o2aJ1DyGCkzrM7RhStTE1yfCpiagc\n" +
                "XUYu4yCM1i7jPnAWkpMe1NhpwEEbiKPAa3jLJ7iIXN3e/qZG0HAyPOQS3KdAQsiC\n" +
                "bL9ysfX0LqKir68z0Tv0SYtJTMnPfkCtGXt+D75wWSY7dyI0Xu7Yl9kH\n" +
                "-----END CERTIFICATE-----";
    }

    // Format certificate to match the format in proper PEM files
    private String formatCertificate(String backendCertStr) {
        // Replace all escaped "\n" with to the new char "\n"
        byte[] certb = backendCertStr.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < certb.length; i++) {
            if (certb[i] == '\\') {
                certb[i] = '\n';
                i++;
                certb[i] = '\n';
                i++;
            }
        }

        // Add the BEGIN/END lines
        return "-----BEGIN CERTIFICATE-----\n" +
                new String(certb, StandardCharsets.UTF_8) +
                "\n-----END CERTIFICATE-----\n";
    }
}
