/*
 * Hosts the Cordova web app and connects an embedded NanoWebServer to a bound NKService through
 * Android Messengers. startCydeto saves the start options and sends them to the service once
 * mBound is true, along with the server's token query parameter and the localhost certificate pin.
 * The service then sends message 1 to register URL paths on the server. Each request on those
 * paths is turned into a map and sent to the service as message 2. The serving thread blocks on a
 * latch until the reply arrives on the main looper, then turns that reply back into an HTTP
 * response. onDestroy stops the server, releases the service and unregisters the receivers.
 */
package com.sap.cloud4custex;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import com.sap.cloud4custex.embeddedserver.HttpServerHandler;
import com.sap.cloud4custex.embeddedserver.NanoHTTPD;
import com.sap.cloud4custex.embeddedserver.NanoWebServer;
import com.sap.cloud4custex.logger.C4CExtAppLog;
import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.security.SecurityUtil;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class Aurora extends CordovaActivity
{
    public static String TAG = Aurora.class.getSimpleName();

    /**
     * Messenger to the bound service. startCydeto and onDestroy check mBound before using it.
     */
    private Messenger mService;
    private boolean mBound;

    private NanoWebServer webServer;
    private BroadcastReceiver unbindCydetoBroadcastReciver;
    private BroadcastReceiver restartCydetoBroadcastReciver;

    private SharedPreferences sharedPref;

    /**
     * Passed as replyTo in startCydeto, so the service's replies to the start message reach this
     * activity.
     */
    final Messenger mMessenger;

    private ServiceConnection mConnection;

    /**
     * Teardown order: stop the server, then, if bound, send message 999 and unbind, then
     * unregister both receivers, and only then close open server connections.
     */
    @Override
    public void onDestroy()
    {
        //stop webserver
        stopServer();

        //unbind Cydeto
        if (mBound)
        {
            try
            {
                // A failed send is ignored so that the unbind below still happens and mBound is
                // cleared.
                mService.send(Message.obtain(null, 999));

            } catch (RemoteException e)
            { /*no-op*/}
            unbindService(mConnection);
            mBound = false;
        }

        //unregister receivers
        unregisterReceiver(this.unbindCydetoBroadcastReciver);
        unregisterReceiver(this.restartCydetoBroadcastReciver);

        //close all connections of the embedded server
        ExLOG.e(TAG, "Closing all connections");
        // closeAllConnections runs on an AsyncTask background thread instead of the main thread.
        // The task is not awaited, so super.onDestroy may run before it finishes.
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                webServer.closeAllConnections();
                return true;
            }
        }.execute();

        C4CExtAppLog.getLoggerAdapterObject(getApplicationContext()).logFilePaths();
        super.onDestroy();
    }

    /**
     * Starts NKService as a foreground service before binding. Under Android rules, a started
     * service keeps running after unbind until it is stopped. Returns bindService's result, which
     * is false when the bind could not be made.
     */
    private boolean doBindService()
    {
        Intent nkServiceIntent = new Intent();

        nkServiceIntent.setClassName(this, "com.sap.cloud4custex.NKService");
        ContextCompat.startForegroundService(this, nkServiceIntent);
        /*bind to service*/
        ExLOG.e("Aurora", "doBindService - calling NKService");
        return bindService(nkServiceIntent, mConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    @Override
    public void onLowMemory()
    {
        ExLOG.d(TAG, "Excepiencing low device memory");
        super.onLowMemory();
    }

    private void stopServer()
    {
        this.webServer.stop();
    }

    /**
     * super is never called, so Back never finishes the activity. It only asks the page to hide
     * and clear the assistant and removes the web view's touch listener.
     */
    @Override
    public void onBackPressed()
    {
        WebView webview = (WebView) appView.getView();
        webview.evaluateJavascript("app.hideAssistant(); app.clearChatAssistant();", null);
        webview.setOnTouchListener(null);
    }


    /**
     * Returns false without sending when the service is not bound. Otherwise it sends message 0
     * with the options map, the token query parameter and the certificate pin. It returns true
     * only if send completed. Any exception while building or sending the bundle is logged and
     * gives false.
     */
    public boolean startCydeto(HashMap<String, Object> options)
    {
        if (!mBound)
        {
            return false;
        }

        ExLOG.d("AURORA", "start cydeto");

        // Options are saved before the send, so they stay stored even when the send fails.
        setMapToPreference(options);

        Message msg = Message.obtain(null, 0);
        try
        {
            Bundle bundle = new Bundle();
            bundle.putSerializable("options", options);
            bundle.putString("tokenQueryParam", this.webServer.getTokenQueryParam());
            bundle.putByteArray("embeddedServerCertificate", SecurityUtil.getCertificatePinForLocalhost());
            msg.setData(bundle);
            msg.replyTo = mMessenger;
            mService.send(msg);
            return true;
        } catch (RemoteException e)
        {
            ExLOG.e("AURORA", "Unable to send message to service", e);
        } catch (Exception e)
        {
            ExLOG.e("AURORA", "Unable to send message to service", e);
        }

        return false;
    }


    /**
     * Stores the map as one JSON string under optionForCydetoStart. The removal is committed on
     * its own, before the new value is put and committed again. When sharedPref is null, nothing
     * is saved and no error is raised.
     */
    private void setMapToPreference(HashMap<String, Object> map)
    {
        if (sharedPref != null)
        {
            String val = new JSONObject(map).toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("optionForCydetoStart").commit();
            editor.putString("optionForCydetoStart", val);
            editor.commit();
        }
    }

    /**
     * Reads the stored JSON back into a HashMap, defaulting to "{}", which gives an empty map.
     * Values keep their org.json types, so a nested map comes back as a JSONObject, not a HashMap.
     * On a parse error it logs, and the map holds only the keys copied before the failure.
     */
    private HashMap<String, Object> getMapFromPreference()
    {
        HashMap<String, Object> map = new HashMap<>();
        try
        {
            if (sharedPref != null)
            {
                String val = sharedPref.getString("optionForCydetoStart",
                        new JSONObject().toString());
                JSONObject jObj = new JSONObject(val);
                Iterator<?> keys = jObj.keys();

                while (keys.hasNext())
                {
                    String key = (String) keys.next();
                    Object value = jObj.get(key);
                    map.put(key, value);
                }
            }
        } catch (Exception e)
        {
            ExLOG.e(TAG, e.getMessage(), e);
        }
        return map;
    }


    /**
     * Returns false for an empty url, one not starting with "http", or one containing
     * localhost:9043. Any other http or https url is opened through window.open, and true is
     * returned.
     */
    private boolean handleSafeExternalCall(WebView view, boolean external, Uri uri)
    {
        //open http urls other than localhost:9043 in a new window
        Uri urlUri = uri;
        String url = urlUri.toString();
        if (TextUtils.isEmpty(url) || !url.startsWith("http") || url.contains("localhost:9043"))
            return false;

        // JSONObject.quote turns the url into a quoted and escaped JavaScript string literal.
        // external selects the '_system' target, otherwise '_blank'.
        view.evaluateJavascript("window.open(" + JSONObject.quote(url) + ", '" + (external ? "_system" : "_blank") + "')", null);
        return true;
    }

    /**
     * Skips urls that are empty, not http, on localhost:8998, or without a '?'. For a query such
     * as "bo=X&param.Key=7", it calls navigateToObjectDetail("X", "7") in the page and returns
     * true. It returns false if either key is absent.
     */
    private boolean handleTICall(WebView view, String url)
    {
        //navigate to the object detail for http urls other than localhost:8998 carrying bo and param.Key
        if (TextUtils.isEmpty(url) || !url.startsWith("http") || url.contains("localhost:8998")
                || !(url.indexOf("?") != -1))
            return false;

        // Only the text after the last '?' is parsed, so an earlier '?' stays in the ignored
        // prefix.
        String urlParam = url.substring((url.lastIndexOf("?") + 1), url.length());
        String[] params = urlParam.split("&");
        Map<String, String> map = new HashMap<>();

        for (int i = 0; i < params.length; i++)
        {
            String[] p = params[i].split("=");
            // A pair that does not split into exactly two parts, such as "flag" or "a=b=c", is
            // dropped. A repeated key keeps its last value.
            if (p != null && p.length == 2)
                map.put(p[0], p[1]);
        }

        if (map.containsKey("param.Key") && map.containsKey("bo"))
        {
            // Values are URL-decoded before quoting, so "A%20B" reaches the page as "A B".
            view.evaluateJavascript("sap.client.getCurrentApplication().navigateToObjectDetail("
                    + JSONObject.quote(Uri.decode(map.get("bo"))) + ", "
                    + JSONObject.quote(Uri.decode(map.get("param.Key"))) + ")", null);
            return true;
        }

        return false;
    }

    /**
     * Returns the last path segment: a path "/a/b/doc.pdf" gives "doc.pdf". A path "/" splits to
     * an empty array, so "/" itself is returned. An empty path gives "", and a malformed url gives
     * null.
     */
    public String getURLFilename(String urlString)
    {
        try
        {
            URL url = new URL(urlString);
            String path = url.getPath();
            String[] splitURL = path.split("/");
            if (splitURL.length > 0)
                return splitURL[splitURL.length - 1];
            else
                return path;
        } catch (MalformedURLException ignored)
        {

        }
        return null;
    }

    public NanoWebServer getWebServer()
    {
        return webServer;
    }

    /**
     * Plays two roles. As a Handler it takes path-registration messages from the service. As an
     * HttpServerHandler it serves those paths by forwarding each request to the service and
     * waiting for its reply.
     */
    class NKServiceRequestHandler extends Handler implements HttpServerHandler
    {
        private String response;
        private CountDownLatch serveRequestLatch;

        @Override
        public void handleMessage(Message msg)
        {
            // Message 1 registers a path. Every other code goes to the default Handler processing.
            switch (msg.what)
            {
                case 1:
                    ExLOG.d("com.sap.cloud4custex.aurora", "register path");
                    handlePathRegistration(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * The same handler instance is registered for every path the service names, so
         * serveRequest handles all of them.
         */
        private void handlePathRegistration(Message msg)
        {
            Bundle bundle = msg.getData();
            String path = bundle.getString("path");
            webServer.registerPathHandler(path, this);
        }

        /**
         * Mirrors the request side. When the reply sets "large", the payload comes as a file Uri
         * and is read from disk. Otherwise it is the "response" string in the bundle.
         */
        private String handleResponse(Message msg)
        {
            Bundle bundle = msg.getData();
            boolean isLarge = bundle.getBoolean("large", false);
            if (isLarge)
            {
                Uri responseUri = bundle.getParcelable("response");
                return readFromUri(responseUri);
            }
            else
            {
                return bundle.getString("response");
            }
        }

        /**
         * Returns the first line of the file, or null if the Uri is null or reading fails.
         */
        private String readFromUri(Uri uri)
        {
            if (uri == null)
                return null;

            File file = new File(uri.getPath());
            BufferedReader br = null;
            try
            {
                br = new BufferedReader(new FileReader(file));
                return br.readLine();
            } catch (FileNotFoundException e)
            {
                ExLOG.e(TAG, e.getMessage(), e);
            } catch (IOException e)
            {
                ExLOG.e(TAG, e.getMessage(), e);
            } finally
            {
                if (br != null)
                {
                    try
                    {
                        br.close();
                    } catch (IOException e)
                    {
                        ExLOG.e(TAG, e.getMessage(), e);
                    }
                }
                // The file is deleted in every case, including when reading failed.
                file.delete();
            }

            return null;
        }

        /**
         * Sends the request as message 2 with a one-off reply Messenger, blocks until the reply
         * arrives, and converts it into the HTTP response.
         */
        @Override
        public NanoHTTPD.Response serveRequest(NanoHTTPD.IHTTPSession session)
        {
            ExLOG.i("com.sap.cloud4custex.aurora", "serve request called");
            Map<String, Object> request = convertSessionToRequest(session);
            final CountDownLatch latch = new CountDownLatch(1);
            Message msg = Message.obtain(null, 2);
            final String[] responseText = new String[1];

            Bundle bundle = new Bundle();
            Object bodyObject = request.get("body");

            // A body over 200000 characters is written to a temp file, and only its Uri goes into
            // the bundle. This keeps the Binder-carried message small.
            if (bodyObject != null && ((String) bodyObject).length() > 200000)
            {
                Uri uri = serializeToFile(request);
                bundle.putParcelable("request", uri);
            }
            else
            {
                // The cast holds because convertSessionToRequest always builds a HashMap.
                HashMap<String, Object> requestHashMap = (HashMap<String, Object>) request;
                bundle.putSerializable("request", requestHashMap);
            }

            msg.setData(bundle);

            long start = System.currentTimeMillis();

            try
            {
                // The reply handler runs on the main looper, not on this serving thread. It stores
                // the reply in the one-element array and then releases the latch this thread waits
                // on.
                Messenger messengerLoop = new Messenger(new Handler(Looper.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        String response = handleResponse(msg);
                        responseText[0] = response;
                        latch.countDown();
                    }
                });
                msg.replyTo = messengerLoop;
                mService.send(msg);

            } catch (RemoteException e)
            {
                ExLOG.e(TAG, "Unable to send parcel to service", e);
            }

            try
            {
                // Waits with no timeout. The PERF log measures from just before sending to the
                // reply's arrival.
                latch.await();
                ExLOG.d(TAG, "PERF: Response took " + (System.currentTimeMillis() - start) + "ms");
            } catch (InterruptedException e)
            {
                ExLOG.e(TAG, "Latch failed for some reason", e);
            }

            return convertToResponse(responseText[0]);
        }

        /**
         * Writes the map with Java serialization to a "request-*.ser" file in the default temp
         * directory and returns its file Uri.
         */
        private Uri serializeToFile(Map<String, Object> obj)
        {
            FileOutputStream outStream = null;
            try
            {
                File file = File.createTempFile("request-", ".ser");
                outStream = new FileOutputStream(file);
                ObjectOutputStream objectOutStream = new ObjectOutputStream(outStream);
                objectOutStream.writeObject(obj);
                objectOutStream.close();
                return Uri.fromFile(file);
            } catch (IOException e)
            {
                ExLOG.e(TAG, "Unable to serialize request object to file", e);
            } finally
            {
                if (outStream != null)
                {
                    try
                    {
                        outStream.close();
                    } catch (IOException e)
                    {
                        ExLOG.e(TAG, "Unable to close fileoutputstream", e);
                    }
                }
            }

            // Reached only when writing failed. serveRequest does not catch this exception, so it
            // leaves the request handling.
            throw new IllegalArgumentException("Unable to serialize request object");
        }


        /**
         * Builds the map sent to the service, with the keys originalUrl, method and headers, plus
         * body for POST. The raw body is taken from the "content" entry that parseBody fills. It
         * stays empty if that entry is absent or parsing failed.
         */
        private Map<String, Object> convertSessionToRequest(NanoHTTPD.IHTTPSession session)
        {
            Map<String, String> headers = session.getHeaders();
            NanoHTTPD.Method method = session.getMethod();
            String queryParameterString = session.getQueryParameterString();
            String url = session.getUri();
            Map files = new HashMap<>();
            byte[] content = new byte[0];
            try
            {
                session.parseBody(files);
            } catch (Exception e)
            {
                ExLOG.e(TAG, "Unable to parse request body from session", e);
            }

            if (files.containsKey("content"))
            {
                content = (byte[]) files.get("content");
            }

            Map<String, Object> result = new HashMap<>();

            if (!TextUtils.isEmpty(queryParameterString))
            {
                // A uri "/api" with query "a=1" becomes "/api?a=1".
                url = url.concat("?").concat(queryParameterString);
            }

            result.put("originalUrl", url);
            result.put("method", method.toString());
            result.put("headers", headers);

            // Only POST gets a body. The bytes are decoded with the platform default charset by
            // ByteArrayOutputStream.toString.
            if (method.name().equalsIgnoreCase("post") && content != null)
            {
                try
                {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    outputStream.write(content);
                    result.put("body", outputStream.toString());
                } catch (UnsupportedEncodingException e)
                {
                    ExLOG.e(TAG, "Unable to convert body to string", e);
                } catch (IOException e)
                {
                    ExLOG.e(TAG, "Unknown I/O Exception", e);
                }
            }

            return result;
        }

        /**
         * Expects reply JSON with status, headers, responseText and response. Any missing key or
         * bad value is caught and ends in the 404 fallback below.
         */
        private NanoHTTPD.Response convertToResponse(String responseJson)
        {
            long start = System.currentTimeMillis();
            try
            {
                JSONObject jsonResponse = new JSONObject(responseJson);
                int status = jsonResponse.getInt("status");
                JSONObject headers = jsonResponse.getJSONObject("headers");
                String responseText = jsonResponse.getString("responseText");
                Object responseBuffer = jsonResponse.get("response");

                String contentType;

                // The header lookup is case-sensitive on "content-type". When it is absent,
                // "plain/text" is used as written.
                if (!TextUtils.isEmpty(headers.optString("content-type")))
                    contentType = headers.getString("content-type");
                else
                    contentType = "plain/text";


                // A non-empty responseText other than "null" wins and is sent as text with only
                // the content type set. The other reply headers are not copied in this branch.
                if (!TextUtils.isEmpty(responseText) && !responseText.equalsIgnoreCase("null"))
                {
                    String message = responseText;
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.convertStatusCode(status), contentType, message);

                } else if (responseBuffer != null)
                {
                    byte[] buffer = null;
                    // A String payload is Base64-decoded, so its length is the decoded byte count.
                    // org.json gives JSONObject.NULL for a JSON null, which takes the else branch
                    // and sends the bytes of its text form.
                    if (responseBuffer instanceof String)
                    {
                        buffer = Base64.decode((String) responseBuffer, Base64.DEFAULT);
                    } else
                    {
                        buffer = responseBuffer.toString().getBytes();
                    }

                    ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
                    NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.convertStatusCode(status), contentType, inputStream, buffer.length);
                    Iterator<String> it = headers.keys();
                    while (it.hasNext())
                    {
                        String key = it.next();
                        String value = headers.getString(key);

                        // content-type is skipped here because it was already passed when the
                        // response was created.
                        if (!key.equalsIgnoreCase("content-type"))
                            response.addHeader(key, value);
                    }
                    return response;
                }
            } catch (Exception e)
            {
                ExLOG.e(TAG, "Unable to convert response to NanoHTTPD.Response object", e);
            } finally
            {
                ExLOG.e(TAG, "PERF: Took " + (System.currentTimeMillis() - start) + " to convertWebviewResponse to Response");
            }

            // Used whenever neither branch returned, including after any exception above.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain",
                    "Error 404, file not found.");
        }
    }
}
