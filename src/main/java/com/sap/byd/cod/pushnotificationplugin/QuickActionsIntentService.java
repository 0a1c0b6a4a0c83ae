/*
 * Carries out an approval quick action picked from a push notification: it dismisses the
 * notification, parses the approval payload and service path from the intent, loads stored OAuth
 * values, and POSTs to a URL built from them. onHandleIntent builds ApprovalAttributes and
 * ServiceInfo from the extras, reads the encrypted store through OAuthUtils and EncryptionUtils,
 * and hands everything to executeAction. A non-200 reply goes to handleError, which on a first 401
 * fetches a new token, saves it encrypted and retries executeAction with the same OAuthAttributes
 * object, whose tokenRefreshed flag allows only one retry. All failures end in log entries;
 * nothing is reported back to the sender.
 */
package com.sap.byd.cod.pushnotificationplugin;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.crypho.plugins.AES;
import com.crypho.plugins.RSA;
import com.crypho.plugins.SharedPreferencesHandler;
import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService calls onHandleIntent on a worker thread, so the blocking HTTPS calls below do not
 * run on the main thread.
 */
public class QuickActionsIntentService extends IntentService {

  private static final String TAG = "com.sap.byd.cod.pushnotificationplugin.QuickActionsIntentService";
  /**
   * Keys of the encrypted entries in the preferences store; getOauthAttributes reads all four,
   * while saveOAuthToken writes only the token entry.
   */
  private static final String oauthTokenKey = "_SS_oAuthToken";
  private static final String refreshTokenKey = "_SS_refreshToken";
  private static final String c4cSystemURLKey = "_SS_c4cSystemUrl";
  private static final String serviceURLKey = "_SS_serviceURL";

  public QuickActionsIntentService() {
    super("QuickActionsIntentService");

  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) {
      return;
    }
    // The notification is cancelled before any parsing, so it goes away even when the payload is
    // bad; a missing "notId" extra yields 0, so id 0 is cancelled.
    cancelNotification(intent.getIntExtra("notId", 0));
    try {

      JSONObject jsonPayload = new JSONObject(intent.getStringExtra("payload"));

      ExLOG.d("QuickActionsIntentService:onHandleIntent", "Got quick action request: " + jsonPayload.toString());

      // The payload must hold additionalData.APPRV with string fields tt, tnid and bnid; a missing
      // one makes getJSONObject or getString throw JSONException, handled by the first catch.
      JSONObject jsonAPPRV = jsonPayload.getJSONObject("additionalData").getJSONObject("APPRV");

      ApprovalAttributes approvalAttributes = new ApprovalAttributes(
          jsonAPPRV.getString("tt"),
          jsonAPPRV.getString("tnid"),
          jsonAPPRV.getString("bnid"));

      ServiceInfo serviceInfo = new ServiceInfo(
          intent.getStringExtra("servicePath"),
          intent.getStringExtra("serviceUrlEndpoint"),
          intent.getStringExtra("serviceUrlParameterName"));

      // Values never stored have no key in the map, so get returns null for them and executeAction
      // then returns before any request for a missing token, serviceURL or c4cSystemURL.
      Map<String, String> oauthAttributes = OAuthUtils.getOauthAttributes(this);

      executeAction(approvalAttributes, serviceInfo,
          new OAuthAttributes(
              oauthAttributes.get("oauthToken"),
              oauthAttributes.get("serviceURL"),
              oauthAttributes.get("c4cSystemURL"),
              oauthAttributes.get("refreshToken")));

    } catch (JSONException e) {
      ExLOG.e("QuickActionsIntentService:onHandleIntent " + e, "Unable to parse json payload");
      ExLOG.e("QuickActionsIntentService:onHandleIntent" + ":ExceptionMessage", e.getMessage());
    } catch (MalformedURLException e) {
      // MalformedURLException is a subclass of IOException, so this catch has to come before the
      // IOException one; in the other order the code would not compile.
      ExLOG.e("QuickActionsIntentService:onHandleIntent " + e, "Invalid C4C System URL");
      ExLOG.e("QuickActionsIntentService:onHandleIntent" + ":ExceptionMessage", e.getMessage());
    } catch (IOException e) {
      ExLOG.e("QuickActionsIntentService:onHandleIntent" + e, "Unable to establish network connection");
      ExLOG.e("QuickActionsIntentService:onHandleIntent" + ":ExceptionMessage", e.getMessage());
    }
  }


  /**
   * Returns true only on HTTP 200; an empty required value or any other status gives false, even
   * when handleError's retry succeeds.
   */
  private boolean executeAction(ApprovalAttributes approvalAttributes, ServiceInfo serviceInfo, OAuthAttributes oauthAttributes) throws IOException {

    // TextUtils.isEmpty treats both null and "" as empty; refreshToken is not checked here because
    // it is only needed by a refresh.
    if (TextUtils.isEmpty(oauthAttributes.oauthToken)
        || TextUtils.isEmpty(oauthAttributes.serviceURL)
        || TextUtils.isEmpty(oauthAttributes.c4cSystemURL))
      return false;

    String executeActionURL = constructURL(approvalAttributes, serviceInfo, oauthAttributes);

    ExLOG.d("QuickActionsIntentService:executeAction", "Executing quick action call: " + executeActionURL);

    // The built URL must use https, since the result of openConnection is cast to
    // HttpsURLConnection.
    HttpsURLConnection connection = (HttpsURLConnection) new URL(executeActionURL).openConnection();
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization", "Bearer " + oauthAttributes.oauthToken);

    // getResponseCode sends the request, which has no body, and blocks until the status line
    // arrives; a network failure throws IOException up to onHandleIntent.
    int responseCode = connection.getResponseCode();
    ExLOG.d("QuickActionsIntentService:executeAction", "quick action response code: " + responseCode);


    if (responseCode == HttpsURLConnection.HTTP_OK) {

      ExLOG.i("QuickActionsIntentService:executeAction", "push notification quick action execution is successfully done.");
      return true;

    } else {
      handleError(connection, approvalAttributes, serviceInfo, oauthAttributes);
    }

    return false;
  }

  /**
   * Works on the same connection as the failed call, so status and error body belong to that
   * request.
   */
  private void handleError(HttpsURLConnection connection, ApprovalAttributes approvalAttributes, ServiceInfo serviceInfo, OAuthAttributes oauthAttributes) throws IOException {
    // The error stream is null when the server sent no error data
    InputStream errResponse = connection.getErrorStream();

    int responseCode = connection.getResponseCode();

    // readResponse drains and closes the error stream, so the body is read once here and kept for
    // logging.
    String errResponseData = errResponse == null ? "no error data received. (default)" : readResponse(errResponse);

    // Trace: the first 401 sets tokenRefreshed, gets a new token and calls executeAction again; a
    // second 401 reaches this test with the flag set and falls through to logging.
    if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED && !oauthAttributes.tokenRefreshed) {
      try {
        ExLOG.i("QuickActionsIntentService:handleError", "Refreshing OAuthToken");
        oauthAttributes.tokenRefreshed = true; // one refresh and retry per action
        oauthAttributes.oauthToken = OAuthUtils.regenerateOAuthToken(this, oauthAttributes);

        if (oauthAttributes.oauthToken != null) { // to avoid unnecessary recursive execution
          executeAction(approvalAttributes, serviceInfo, oauthAttributes);
          // Returning here skips logging the first failure, since the retried call logs its own
          // outcome.
          return;
        } else
          ExLOG.e("QuickActionsIntentService:handleError", "Refreshing OAuthToken failed. oauthToken is null");

      } catch (RefreshTokenExpiredException e) {
        ExLOG.e("QuickActionsIntentService:handleError " + e, "Refreshing OAuthToken failed.");
      } catch (InvalidOAuthAttributes e) {
        ExLOG.e("QuickActionsIntentService:handleError " + e, "Refreshing OAuthToken failed.");
      }
    }

    // Reached for any status other than 401, for a 401 after a retry, and when the refresh failed.
    logErrorMessage(connection, errResponseData, responseCode);
  }

  private void logErrorMessage(HttpsURLConnection connection, String errResponseData, int responseCode) throws IOException {
    // getResponseMessage gives the HTTP reason phrase that goes with the code.
    String tt_err_msg_res_code = "\nerror response code: " + Integer.toString(responseCode);
    String tt_err_msg_res_msg = "\nerror response message: " + connection.getResponseMessage();
    String tt_err_msg_res_data = "\nerror response info data: " + errResponseData;

    ExLOG.e("QuickActionsIntentService:logErrorMessage ",
        "push notification: quick action execution is failed." + tt_err_msg_res_code + tt_err_msg_res_msg + tt_err_msg_res_data);
  }


  /**
   * Static so OAuthUtils can use it too. Each line gets a "\n" after it; a read error is logged
   * and the text read so far is returned. try-with-resources closes the reader and with it the
   * stream.
   */
  private static String readResponse(InputStream inputS) {

    StringBuilder response = new StringBuilder();

    try (BufferedReader br = new BufferedReader(
        new InputStreamReader(inputS, StandardCharsets.UTF_8))) {
      String line = null;
      while ((line = br.readLine()) != null) {
        response.append(line).append("\n");
      }
    } catch (Exception e) {
      ExLOG.e("QuickActionsIntentService:readResponse" + e, "Unable to read response");
    }

    return response.toString();
  }

  private void cancelNotification(int notId) {
    NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nManager.cancel(notId);
  }

  /**
   * Only tnid is URL-encoded and put in single quotes; the system URL, path, endpoint and
   * parameter name are joined raw. If encoding fails, the URL ends at "?".
   */
  private String constructURL(ApprovalAttributes approvalAttributes, ServiceInfo serviceInfo, OAuthAttributes oauthAttributes) {
    StringBuilder externalServiceURL = new StringBuilder(oauthAttributes.c4cSystemURL);
    externalServiceURL.append("/").append(serviceInfo.servicePath);
    externalServiceURL.append("/");
    externalServiceURL.append(serviceInfo.serviceUrlEndpoint);
    externalServiceURL.append("?");
    try {
      // serviceUrlParameterName becomes part of the format pattern, so it must not hold a '%'
      // character.
      externalServiceURL.append(String.format(serviceInfo.serviceUrlParameterName + "='%s'", URLEncoder.encode(approvalAttributes.tnid, "utf-8")));
    } catch (UnsupportedEncodingException e) {
      ExLOG.e("QuickActionsIntentService:constructURL " + e, "Unable to encode tnid");
      ExLOG.e("QuickActionsIntentService:constructURL " , e.getMessage());
    }
    return externalServiceURL.toString();
  }


  /**
   * The store name and the RSA serviceID both come from the package name plus ".[oauthservice]",
   * so saveOAuthToken and getOauthAttributes must use the same serviceID to read back what was
   * written.
   */
  private static class OAuthUtils {

    /**
     * Overwrites the stored token with the given one, wrapped in the format
     * EncryptionUtils.decrypt reads.
     */
    public static void saveOAuthToken(Context context, String oauthToken) throws Exception {

      String serviceID = context.getPackageName() + ".[oauthservice]";
      SharedPreferencesHandler storeHandler = new SharedPreferencesHandler(serviceID + "_SS", context);
      JSONObject encryptedObject = EncryptionUtils.encrypt(oauthToken, serviceID, "[oauthservice]");
      storeHandler.store(oauthTokenKey, encryptedObject.toString());
    }


    /**
     * Throws JSONException when a stored entry is not valid JSON or lacks a field; if decryption
     * itself fails, the map holds the stored JSON text unchanged.
     */
    public static Map<String, String> getOauthAttributes(Context context) throws JSONException {

      Map<String, String> oauthAttributes = new HashMap<>();

      String serviceID = context.getPackageName() + ".[oauthservice]";

      SharedPreferencesHandler storeHandler = new SharedPreferencesHandler(serviceID + "_SS", context);

      String encryptedValue = storeHandler.fetch(oauthTokenKey);
      if (encryptedValue != null) {
        oauthAttributes.put("oauthToken", EncryptionUtils.decrypt(encryptedValue, serviceID));
      }
      encryptedValue = storeHandler.fetch(refreshTokenKey);
      if (encryptedValue != null) {
        oauthAttributes.put("refreshToken", EncryptionUtils.decrypt(encryptedValue, serviceID));
      }

      encryptedValue = storeHandler.fetch(serviceURLKey);
      if (encryptedValue != null) {
        oauthAttributes.put("serviceURL", EncryptionUtils.decrypt(encryptedValue, serviceID));
      }

      encryptedValue = storeHandler.fetch(c4cSystemURLKey);
      if (encryptedValue != null) {
        oauthAttributes.put("c4cSystemURL", EncryptionUtils.decrypt(encryptedValue, serviceID));
      }

      return oauthAttributes;
    }

    public static String regenerateOAuthToken(Context
                                                  context, OAuthAttributes oauthAttributes)
        throws RefreshTokenExpiredException, InvalidOAuthAttributes {

      String errorMessage = "";

      String tokenServiceURL = oauthAttributes.serviceURL.concat("/").concat("oauth_token?");

      try {
        String tokenRefreshURL = tokenServiceURL.concat(String.format("token=%s", URLEncoder.encode(oauthAttributes.refreshToken, "utf-8")));

        HttpsURLConnection connection = (HttpsURLConnection) new URL(tokenRefreshURL).openConnection();
        // getInputStream throws IOException for a 4xx or 5xx status, so such replies take the
        // IOException catch and end as InvalidOAuthAttributes.
        InputStream response = connection.getInputStream();

        if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK &&
            response != null) {

          String oathTokenObject = readResponse(response);

          JSONObject jsonObject = new JSONObject(oathTokenObject);

          if (jsonObject.has("oauth_token")) {

            String regeneratedOAuthToken = jsonObject.getString("oauth_token");

            // The new token is saved before it is returned so later runs read it; a save failure
            // is caught by the generic catch below.
            saveOAuthToken(context, regeneratedOAuthToken);

            return regeneratedOAuthToken;
          }

        }

        if (response != null)
          ExLOG.e("QuickActionsIntentService:regenerateOAuthToken ", readResponse(response));

        // token refresh failed.
        throw new RefreshTokenExpiredException("Refresh token has expired");

      } catch (UnsupportedEncodingException e) {
        errorMessage = e.getMessage();
        ExLOG.e("QuickActionsIntentService:regenerateOAuthToken " + e, "Unable to encode tnid");
      } catch (MalformedURLException e) {
        errorMessage = e.getMessage();
        ExLOG.e("QuickActionsIntentService:regenerateOAuthToken " + e, "Invalid URL");
      } catch (IOException e) {
        errorMessage = e.getMessage();
        ExLOG.e("QuickActionsIntentService:regenerateOAuthToken " + e, "Unknown IO Exception");
      } catch (JSONException e) {
        errorMessage = e.getMessage();
        ExLOG.e("QuickActionsIntentService:regenerateOAuthToken " + e, "Invalid JSON object");
      } catch (Exception e) {
        errorMessage = e.getMessage();
        ExLOG.e("QuickActionsIntentService:regenerateOAuthToken " + e, "Unknown Exception");
      }
      // Every caught failure becomes InvalidOAuthAttributes carrying the original message, which
      // may be null.
      throw new InvalidOAuthAttributes(errorMessage);
    }
  }

  /**
   * A stored entry is JSON with "key", a Base64 AES key wrapped by RSA under serviceID, and
   * "value" with Base64 ct, iv and adata.
   */
  private static class EncryptionUtils {
    public static String decrypt(String encyptedStoreValue, String serviceID) throws JSONException {
      JSONObject storeItem = new JSONObject(encyptedStoreValue);

      byte[] key = Base64.decode(storeItem.getString("key"), Base64.DEFAULT);
      JSONObject cipherObject = storeItem.getJSONObject("value");

      byte[] cipher = Base64.decode(cipherObject.getString("ct"), Base64.DEFAULT);
      byte[] iv = Base64.decode(cipherObject.getString("iv"), Base64.DEFAULT);
      byte[] adata = Base64.decode(cipherObject.getString("adata"), Base64.DEFAULT);

      try {

        key = RSA.decrypt(key, serviceID);
        // The bytes are turned into a String with the platform default charset, which on Android
        // is UTF-8.
        return new String(AES.decrypt(cipher, key, iv, adata));

      } catch (Exception e) {
        ExLOG.e("QuickActionsIntentService:decrypt " + e, "Decrypt (RSA/AES) failed :");
      }

      // Reached only when RSA or AES decryption throws; the stored JSON text is returned as the
      // value.
      return encyptedStoreValue;
    }

    public static JSONObject encrypt(String oauthToken, String serviceID, String adata) throws Exception {
      // adata is passed as the AES associated data and stored with the ciphertext, so decrypt
      // reads it from the entry instead of taking a parameter.
      JSONObject encrypted = AES.encrypt(oauthToken.getBytes(), adata.getBytes());
      // the AES key is stored wrapped with the service's RSA key, as decrypt reads it
      byte[] key = Base64.decode(encrypted.getString("key"), Base64.DEFAULT);
      return encrypted.put("key", Base64.encodeToString(RSA.encrypt(key, serviceID), Base64.DEFAULT));
    }
  }

  private final class ServiceInfo {

    public String servicePath;
    public String serviceUrlEndpoint;
    public String serviceUrlParameterName;

    public ServiceInfo(String servicePath, String serviceUrlEndpoint, String serviceUrlParameterName) {
      this.servicePath = servicePath;
      this.serviceUrlEndpoint = serviceUrlEndpoint;
      this.serviceUrlParameterName = serviceUrlParameterName;
    }
  }

  private final class ApprovalAttributes {

    public String thingType;
    public String tnid;
    public String bnid;

    public ApprovalAttributes(String thingType, String tnid, String bnid) {
      this.thingType = thingType;
      this.tnid = tnid;
      this.bnid = bnid;
    }
  }

  /**
   * Mutable and shared by one action's calls: handleError changes oauthToken and tokenRefreshed in
   * place, so the retried executeAction sees the new token and the set flag.
   */
  private final class OAuthAttributes {

    public String oauthToken;
    public String serviceURL;
    public String c4cSystemURL;
    public String refreshToken;
    /**
     * Starts false and is set once a refresh has been tried, which limits each action to one
     * refresh.
     */
    public boolean tokenRefreshed;

    public OAuthAttributes(String oauthToken, String serviceURL, String c4cSystemURL, String refreshToken) {
      this.oauthToken = oauthToken;
      this.serviceURL = serviceURL;
      this.c4cSystemURL = c4cSystemURL;
      this.refreshToken = refreshToken;
    }
  }

  /**
   * Thrown when the token endpoint replies 200 without an "oauth_token" field, or when the stream
   * it returns is null.
   */
  private static class RefreshTokenExpiredException extends Throwable {
    public RefreshTokenExpiredException(String message) {
      super(message);
    }
  }

  /**
   * Wraps the encoding, URL, network, JSON and other Exception failures of a token refresh.
   */
  private static class InvalidOAuthAttributes extends Throwable {
    public InvalidOAuthAttributes(String message) {
      super(message);
    }
  }
}
