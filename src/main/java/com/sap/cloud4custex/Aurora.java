/*
 * Cordova activity that installs a process-wide default TLS socket factory when it is constructed,
 * and tracks its binding to the cydeto service. Two broadcast receivers and a ServiceConnection
 * share mService, mBound and serviceCrashed. A crash broadcast or a disconnect clears the
 * messenger and sets serviceCrashed. A restart broadcast rebinds, and the next connection restarts
 * cydeto from stored preferences only if that flag is set. Two helpers stand apart: one maps a
 * URL to a MIME type, the other detects a first run or upgrade under CN or TW locales.
 */
package com.sap.cloud4custex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.webkit.MimeTypeMap;
import com.sap.cloud4custex.embeddedserver.NanoWebServer;
import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.security.SecurityUtil;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.apache.cordova.CordovaActivity;

public class Aurora extends CordovaActivity {

    /**
     * Leaves mService, mBound and serviceCrashed in the same state that onServiceDisconnected
     * produces, so a later bind is treated as a recovery.
     */
    private BroadcastReceiver unbindCydetoBroadcastReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mService = null;
            mBound = false;
            serviceCrashed = true;
            unbindService(mConnection);
            ExLOG.d("Aurora", "Unbinding the cydeto as the node has crashed");
        }
    };

    /**
     * Only rebinds. Whether cydeto is restarted afterwards depends on serviceCrashed having been
     * set earlier by a crash broadcast or a disconnect.
     */
    private BroadcastReceiver restartCydetoBroadcastReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExLOG.d("Aurora", "Binding cydeto");
            doBindService();
        }
    };

    //Constants
    private static final String PROVIDER_AUTHORITY = "com.sap.cloud4custex.aurora";
    public static String TAG = "Aurora";
    private static final boolean CERT_PINNING_DEFAULT_ON = true;

    //Members
    private SharedPreferences sharedPref;
    private final boolean silentLogs = true;
    private NanoWebServer webServer;
    private AuroraWebViewClient auroraWebViewClient;

    //Cydeto service handling
    private Messenger mService = null;
    private boolean mBound;
    /**
     * Separates a recovery bind from a first bind. It is set on a crash or a disconnect, and
     * cleared once a new connection has restarted cydeto.
     */
    private boolean serviceCrashed;
    final Messenger mMessenger = new Messenger(new NKServiceRequestHandler());

    /**
     * Runs before any lifecycle callback, so HttpsURLConnection instances created later anywhere
     * in the process use this factory. If building it fails, the trace is printed and the platform
     * default factory stays in place.
     */
    public Aurora() {
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(createDefaultSslSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //SSL handling
    private SSLSocketFactory createDefaultSslSocketFactory() throws Exception {
        // Rejects server certificates that fail the system trust validation
        TrustManager[] xtrustManagerArray = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {

            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                if (!SecurityUtil.validateSystemTrust(certs, authType)) {
                    rejectCertificate();
                }
            }
        }};

        SSLContext sslContext = SSLContext.getInstance("TLS");

        // Passing null key managers means no client certificate is offered. The single trust
        // manager replaces the default ones for every connection from this factory.
        sslContext.init(null, xtrustManagerArray, new SecureRandom());

        return sslContext.getSocketFactory();
    }

    /**
     * Logs before throwing, so the blocked request is recorded even if a caller swallows the
     * exception.
     */
    private void rejectCertificate() throws CertificateException {
        ExLOG.e(TAG, "A request to a server has been blocked because the certificate couldn't be validated");
        throw new CertificateException("Unable to verify authenticity of the server");
    }

    //Connection class reference for opening persistent connections
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ExLOG.d(TAG, "NKService got connected");
            mService = new Messenger(service);
            mBound = true;
            // A first bind skips this branch. After a crash, cydeto is started with the map from
            // getMapFromPreference, and the flag is reset so later reconnects do not start it
            // again.
            if (serviceCrashed) {
                startCydeto(getMapFromPreference());
                serviceCrashed = false;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            ExLOG.d(TAG, "NKService got disconnected");
            mService = null;
            mBound = false;
            serviceCrashed = true;
            // After unbinding, this connection gets no further callbacks, so a new bind must come
            // from doBindService, for example through the restart broadcast.
            unbindService(mConnection);
        }
    };

    /**
     * Returns null when the URL yields no extension that MimeTypeMap knows.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private boolean isFirstTimeorUpgradeinChina() {
        try {
            // Applies only to locales whose string form contains CN or TW, such as zh_CN or zh_TW.
            // All others return false at once.
            if (!(Locale.getDefault().toString().contains("CN") || Locale.getDefault().toString().contains("TW")))
                return false;

            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            int versionCode = pInfo.versionCode;
            SharedPreferences settings = this.getSharedPreferences("com.sap.byd.cod.preferenceplugin.PREFERENCE_KEY", 0);
            // A stored 0, which is also the default for a missing key, counts as a first run. For
            // example, a stored 41 with an installed 42 is an upgrade, while equal codes fall
            // through to false.
            int noOfPathParam = settings.getInt("APP_VERSION_CODE", 0);

            if (noOfPathParam == 0)
                return true;
            if (versionCode > noOfPathParam)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

}
