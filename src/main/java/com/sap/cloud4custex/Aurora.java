/*
 * Cordova activity that installs a process-wide default TLS socket factory when it is constructed,
 * and tracks its binding to the cydeto service. Two broadcast receivers and a ServiceConnection
 * share mService, mBound and serviceCrashed. A crash broadcast or a disconnect clears the
 * messenger and sets serviceCrashed. A restart broadcast rebinds, and the next connection restarts
 * cydeto from stored preferences only if that flag is set. Two helpers stand apart: one maps a
 * URL to a MIME type, the other detects a first run or upgrade under CN or TW locales.
 */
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

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ClientCertRequest;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;
import com.jakewharton.disklrucache.DiskLruCache;
import com.sap.byd.cod.managedappconfiguration.ManagedAppConfigurationPlugin;
import com.sap.byd.cod.updateplugin.FileUtil;
import com.sap.cloud4custex.embeddedserver.HttpServerHandler;
import com.sap.cloud4custex.embeddedserver.NanoHTTPD;
import com.sap.cloud4custex.embeddedserver.NanoWebServer;
import com.sap.cloud4custex.logger.C4CExtAppLog;
import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.profiling.DBProfilerService;
import com.sap.cloud4custex.security.CertPinning.SSLPinning;
import com.sap.cloud4custex.security.SecurityUtil;
import com.sap.shortcutitems.ShortcutUtil;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class Aurora extends CordovaActivity {

    /**
     * Leaves mService, mBound and serviceCrashed in the same state that onServiceDisconnected
     * produces, so a later bind is treated as a recovery.
     */
    private BroadcastReceiver unbindCydetoBroadcastReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bound = mBound;
            mService = null;
            mBound = false;
            serviceCrashed = true;
            // onServiceDisconnected may have unbound already; a second unbind throws
            if (bound) {
                unbindService(mConnection);
            }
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
    public static final String PROVIDER_AUTHORITY = "com.sap.cloud4custex.aurora";
    public static String TAG = "Aurora";
    private static final boolean CERT_PINNING_DEFAULT_ON = true;

    //Members
    private SharedPreferences sharedPref;
    private final boolean silentLogs = true;
    private NanoWebServer webServer;
    private volatile boolean webServerStartFailed;
    private AuroraWebViewClient auroraWebViewClient;

    //Cydeto service handling
    /**
     * Messenger to the bound service. startCydeto and onDestroy check mBound before using it.
     */
    private Messenger mService = null;
    private boolean mBound;
    /**
     * Separates a recovery bind from a first bind. It is set on a crash or a disconnect, and
     * cleared once a new connection has restarted cydeto.
     */
    private boolean serviceCrashed;
    /**
     * Passed as replyTo in startCydeto, so the service's replies to the start message reach this
     * activity.
     */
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
        TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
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
        sslContext.init(null, trustManagers, new SecureRandom());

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


    private void showDialogBoxforLicenseAgreementIfinChina() {
      String licensestatementwithstylesForJavaDoc =

             """
                Privacy Statement – 【C4C】
                隐私政策 — 【C4C】
                Last updated: [March 2024 ]
                更新日期：[ 2024 年 3 月]

                Note: The 【C4C】is not a stand-alone application, but an interface to provide you an access to log into the backend Cloud Service through your mobile device as long as you remain a user authorized by your Company to access the backend Cloud Service. Thus, Acme as data controller will normally only collect your Personal Information (e.g., username ID and related password information) for user authentication purposes in the Mobile App to enable your access to the backend Cloud Service through your mobile device. This Privacy Statement will neither cover the personal information collected or processed by the backend Cloud Service nor cover the personal information processed by Acme as data processor on behalf of data controller.
                注意：【C4C】不是一独立的移动应用软件而是一仅提供界面功能的软件以便您通过您的移动设备有入口登录其后端的云服务（只要您始终是您公司授权可登录后端云服务的客户）。所以，Acme通常仅收集您的个人信息(比如用户名ID或密码等) 用于在本软件的用户认证以便您从本应用连通后端云服务。本隐私政策既不涵盖您后端云服务所收集或处理的个人信息也不涵盖Acme作为数据处理方为数据控制方所处理的个人信息。
                This Privacy Statement applies to the [ Acme Cloud for Customer Mobile App ] (“[C4C]”) published and operated by Acme Holdings Inc. (an Acme subsidiary company formed under the laws of the People’s Republic of China, with offices at Unit 1, Example Tower, No. 1 Example Road, Example District, Example City) (“Acme”) for the People’s Republic of China (“China”) market.\s
                本隐私政策适用于【Acme Cloud for Customer Mobile App 】（以下简称“【C4C】”），由【Acme控股集团】（一家按照中华人民共和国法律成立的Acme子公司，注册地址为示例市示例路1号示例大厦1楼，000000，以下简称“Acme”）面向中华人民共和国（简称“中国”）市场发布和运营。
                This Privacy Statement describes how Acme processes the personal information you provide to Acme and the information that Acme collects or generates in the course of operating the [C4C]. “Personal Information” refers to any information relating to an identified or identifiable natural personal, recorded electronically or in other manners, excluding anonymized information. \s
                本隐私政策将向您说明Acme在运营【C4C】的过程中，如何处理您提供给Acme以及Acme收集和产生的您的个人信息。“个人信息”指的是以电子或者其他方式记录的、与已识别或者可识别的自然人有关的各种信息，但不包括匿名化处理后的信息。\s
                Your employer, client company, business, institution or other providing entity (“your Company”) may have subscribed to [Acme Cloud for Customer] (“[Cloud Service]”) provided by [Globex Services Inc.] (“Service Provider”).  The [C4C] is used to provide you with a channel to log in and use the [Cloud Service] and allow you to access and use the [Cloud Service] through your mobile device as long as you remain a user authorized by your Company to access the [Cloud Service]. The [C4C] will not collect and process your Personal Information generated during your use of the [Cloud Service].  Regarding how your Personal Information will be collected and processed during your use of the [Cloud Service], please carefully read the End User License Agreement (“EULA”) (http://eula.globex.example/detail.html)and privacy statement of the [Cloud Service] (https://privacy.acme.example/legal/privacy.html). The use of the [Cloud Service] will not be subject to the Privacy Statement.\s
                您的雇主、客户公司、业务部门、机构或其他提供实体（简称“贵公司”）可能订阅了【请填入APP链接的服务/产品名称】（简称“【云服务】”），该服务由【Globex服务集团】（简称“服务提供商”）提供。本【C4C】是用于向您提供登录和使用【云服务】的通道，只要您是被贵公司授权访问【云服务】的用户，您就可以通过您的移动设备访问【云服务】。【C4C】不会收集和处理您在使用【云服务】过程中产生的个人信息。关于您在使用【云服务】的过程中，您的个人信息如何被收集和处理，请仔细阅读【云服务】自己的用户条款及隐私政策，或联系贵公司获取更多信息。使用【云服务】不受本隐私政策的约束。
                This Privacy Statement will help you understand the following:  \s
                本隐私政策将帮助您了解以下内容：  \s
                I.\tHow does Acme collect and use your Personal Information?
                Acme如何收集和使用您的个人信息
                II.\tHow does Acme use Cookie or other third-party similar tracking technologies?
                Acme如何使用 Cookie或其他第三方追踪技术
                III.\tProcessing based on the legal bases other than “consent”
                基于除“同意”以外其他合法依据的处理
                IV.\tWhy and how does Acme process your Sensitive Personal Information?
                Acme为何以及如何处理您的敏感个人信息
                V.\tHow does Acme share, transfer or disclose publicly your Personal Information?
                Acme如何共享、转让、公开披露您的个人信息
                VI.\tHow does Acme protect your Personal Information?
                Acme如何保护您的个人信息
                VII.\tHow can you exercise your Personal Information protection rights?
                您如何执行您的个人信息保护权利
                VIII.\tProcessing Personal Information of children.
                儿童个人信息的处理
                IX.\tWhere is your Personal Information stored and how is it transferred cross-border?
                您的个人信息储存在哪里以及如何在全球范围内转移
                X.\tHow long does Acme store your Personal Information?
                Acme会保留您的个人信息多长时间
                XI.\tHow is this Privacy Statement updated?
                本隐私政策如何更新
                XII.\tHow may you contact Acme?
                如何联系Acme\s

                I. HOW DOES ACME COLLECT AND PROCESS YOUR PERSONAL INFORMATION? \s
                Acme如何收集和处理您的个人信息 \s
                The [C4C] may collect and process your Personal Information for the following purposes:\s
                【C4C】会出于以下目的，收集和处理您的个人信息：
                1.    Authentication. When you log in on C4C, C4C collects your unique device identifier, username ID and related password information for user authentication purposes before permitting you to access C4C services. If you do not provide such information, C4C cannot authenticate you and without authentication you cannot access C4C services.
                身份验证。当您登录C4C时，C4C会收集您的设备唯一标识符、用户名和相关密码信息，用于用户身份验证，然后再允许您访问C4C服务。如果您不提供此类信息，C4C就无法对您进行身份验证。不经过验证，您将无法访问C4C服务。
                2.    Calendar. To use C4C features related to your calendar information (for instance, to merge your activities for the day on C4C with your calendar information), you have to grant C4C access to your calendar on the mobile device. You can choose not to grant C4C access to your calendar, in which case you will not be able to use C4C features related to calendar information, but this does not affect your normal use of the other C4C features. In addition, you can withdraw your consent at any time by turning off C4C’s access to your calendar in the settings of your mobile device.
                日历。要使用与日历信息有关的C4C功能（例如，将C4C记录的日历活动信息与您的日历信息合并），您需要允许C4C访问移动设备上的日历。您可以选择不允许C4C访问您的日历。在这种情况下，您将无法使用与日历信息相关的C4C功能，但这不会影响您正常使用其他C4C功能。此外，您随时可以通过在移动设备的设置中关闭C4C对日历的访问来撤回同意。
                3.    Geo-location. To use C4C features related to your geo-location on C4C (for instance, to verify your visit to a physical store), you have to grant C4C access to the geo-location of your mobile device. Geo-location information may be regarded as sensitive personal information. You can choose not to grant C4C access to your geo-location information, in which case you will not be able to use C4C features related to geo-location, but this does not affect your normal use of the other C4C features. In addition, you can withdraw your consent at any time by turning off C4C’s access to your geo-location in the settings of your mobile device.
                地理位置。要在C4C中使用与地理位置相关的C4C功能（例如，验证到访实体店），您需要允许C4C访问移动设备的地理位置。地理位置信息被认为是个人敏感信息。您可以选择不允许C4C访问您的地理位置信息。在这种情况下，您将无法使用与地理位置相关的C4C功能，但这不会影响您正常使用其他C4C功能。此外，您随时可以通过在移动设备的设置中关闭C4C对地理位置的访问来撤回同意。
                4. Camera.  To upload the attachments to the C4C backend cloud services, the camera may be used to take photograph for these attachments. If C4C has no access to the camera, you cannot upload your scanned images.
                相机。为了能上传附件到C4C后端云服务，相机将用于为附件拍照片。 如果C4C不能通向手机里的相机功能，您将不能上传您扫描的图片。
                5. Photos and Media (Access to READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE). When you upload images captured from your device or attachments stored in your device to C4C backend cloud services, you have to grant access to READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions. This access is also required when you try to download images or attachments from the C4C backend cloud services to your device. Additionally while using the C4C when something goes wrong then they are logged in the device storage and hence this access is required to write the logs to the device. You can withdraw this access at any time by turning off C4C’s access to your media and storage in the settings of your mobile device.\s
                5. 照片和媒体 (进入READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE)。当您上传您手机所拍的照片或您手机所储存的附件到C4C后端云服务时，您必须授予本软件权限可进入READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE permissions。当您尝试从C4C后端云服务下载照片或附件到您的手机时，您也需要授予本软件权限可进入您储存在本手机里的照片与媒体。此外，在使用C4C出现问题时，它们将被记录在手机设备存储中，因此本软件需要此访问权限才能将日志写入手机设备。您可以随时通过在手机设备的设置中关闭C4C对媒体和存储的访问权限来撤销此访问权限。
                6. Logs and Android ID. While using the C4C, if anything goes wrong, then the C4C logs the issue to identify the root cause. If you would like Acme’s support regarding the issue, you have the possibility to upload these logs to the C4C backend cloud services and Acme may use these logs to analyze the root cause to provide you with solutions. While uploading these logs to the C4C backend cloud services, to uniquely identify the device to which the logs belong to, C4C collects your Android  and associates your logs to it. C4C does not use this Android ID for any purpose other than to uniquely identify the device to which the logs belong to.\s
                6. 日志和安卓ID。使用 C4C 软件时，如果出现任何问题，C4C会记录问题以确定根本原因。如果您希望Acme支持该问题的解决，您可以将这些日志上传到C4C后端云服务，Acme可能会使用这些日志来分析根本原因，从而为您提供解决方案。当将这些日志上传到 C4C 后端云服务时，为了唯一标识日志所属的设备，C4C 会收集您的手机设备安卓 ID 并将您的日志关联到该手机设备。C4C 不会将此手机设备安卓 ID 用于唯一标识日志所属设备以外的任何目的。
                7. Notification (Access to ACTION_BOOT_COMPLETED broadcast & No Self-Starting Behavior). The C4C app triggers push notifications to the user’s mobile device for approval tasks or when workflow conditions are met. But if the mobile device is switched off when these notifications are being sent, upon restarting, the app listens to the ACTION_BOOT_COMPLETED broadcast to ensure that these notifications are not lost and notify the user.
                通知 (进入ACTION_BOOT_COMPLETED广播 & 无自启动行为)。C4C 软件会触发向用户移动设备发送推送通知，以执行审批任务或满足工作流条件。但是，如果在发送这些通知时移动设备已关闭，则在手机重新启动时，软件将倾听ACTION_BOOT_COMPLETED广播，以确保这些通知不会丢失并及时通知用户。
                8. No collection of IMEI, MAC address, Software Installation List, Address book, and SMS. Except for the above Personal Information collected by C4C, C4c does not collect any other personal information, such as IMEI, MAC Address, Software Installation List, Address book and SMS.
                不收集IMEI, MAC 地址， 软件下载表格，用户地址和SMS。除了C4C所收集的以上个人信息之外，C4C不收集任何其他个人信息，比如IMEI, MAC 地址， 软件下载表格，用户地址和SMS。
                For more detailed description of the types of Personal Information to be collected by Acme, the manner of collection, frequency or timing of collection as well as the impact of refusing to process this type of Personal Information on you, please refer to Appendix I – I. List of Personal Information Collection.\s
                有关更详细的Acme收集的您的个人信息的类型、收集方式、收集频率及时间点，以及拒绝处理该等个人信息对您的影响，请参考附件1 – 个人信息收集清单。
                II. HOW DOES ACME USE COOKIE OR OTHER THIRD-PARTY TRACKING TECHNOLOGIES? \s
                Acme如何使用 COOKIE 或其他第三方追踪技术？
                1.\tCookies
                To facilitate your access to the App, we will store a small data file call Cookie on your mobile device. The Cookie usually contains an identifier and some numbers and characters. By using the Cookie, the App can temporarily store your Personal Information such as your log in information. We will not use the Cookie for purposes other than those stated in this Privacy Statement. You may, based on your preferences, manage or delete the Cookie. Please refer to AboutCookies.org for more information. You may remove any or all the cookies stored on your mobile device at any time.
                为便于您访问APP，我们会在您的移动设备上存储名为 Cookie 的小数据文件。Cookie 通常包含标识符以及一些号码和字符。借助于 Cookie，APP能够临时存储您的个人信息（如登录信息）。我们不会将 Cookie 用于本隐私政策所述目的之外的任何用途。您可根据自己的偏好管理或删除 Cookie。有关详情，请参见 About Cookies.org。您随时可以清除在您的移动设备上保存的任何或所有 Cookie。 \s
                2.\tThird-party codes or SDKs
                            第三方代码或SDKs
                To provide and optimize products and services, Acme may use third-party software development kits (“SDKs”) in the C4C App. The SDKs may collect your following Personal Information when helping Acme provide comprehensive services to you. Acme will take necessary measures to control the collection and use of your Personal Information by such SDKs to effectively protect your Personal Information.\s
                •\tPhotos & Camera
                照片&相机
                The SDK, “ZXing” shall access your camera to enable you to perform Barcode Scanning, after you give us your consent to access your camara.\s
                此SDK, “ZXing”将在您给予我们同意之后通向您手机里的相机功能以便您能进行Barcode扫描。
                Please refer to Appendix III. List of SDKs for the identities of third parties, the types of SDKs, the types of Personal Information to be collected by SDKs, the purposes and manners of processing as well as the links to the third parties’ privacy policies, etc.
                为了提供及优化产品和服务，Acme可能在【C4C】中使用第三方软件开发工具包（“SDKs”）。SDKs在帮助Acme为您提供全面服务时收集您的个人信息。Acme将采取必要措施控制此类SDK收集和使用您的个人信息，以有效保护您的个人信息。有关第三方的身份、SDKs的类型、SDKs收集的个人信息的类型、处理的目的和方式以及第三方隐私政策的链接等，请参阅附件3 - SDK列表。
                III. PROCESSING BASED ON THE LEGAL BASES OTHER THAN “CONSENT”
                                   基于除“同意”以外其他合法依据的处理
                Acme is allowed by applicable laws to process your Personal Information based on several legal bases. You acknowledge that Acme could process your Personal Information based on one of the following legal bases without the need to obtain consent from you:
                根据适用的法律，Acme可以基于几种合法依据处理您的个人信息。您承认Acme可以基于以下合法依据处理您的个人信息而无需获得您的同意：
                •\tthe processing is necessary for entering into or performing a contract to which you are a party；\s
                处理是为了签订或履行您作为一方的合同所必须；
                •\tcompliance with legal duties and obligations to which Acme is subject;
                为履行Acme的法定职责或者法定义务所必需；\s
                •\tin response to public health incidents or to protect the vital interests of natural persons;\s
                为应对突发公共卫生事件，或者紧急情况下为保护自然人的生命健康和财产安全所必需；
                •\tfor news reporting and media supervision for purpose of protecting public interest and within a reasonable scope;
                为公共利益实施新闻报道、舆论监督等行为，在合理的范围内处理个人信息；
                •\tthe processing within a reasonable scope of Personal Information publicized by you to otherwise lawfully made public；or
                在合理的范围内处理您自行公开或者其他已经合法公开的个人信息；或者
                •\tother situations provided by applicable laws and regulations.
                法律、行政法规规定的其他情形。
                IV. WHY AND HOW ACME PROCESSES YOUR SENSITIVE PERSONAL INFORMATION?
                Acme为何以及如何处理您的敏感个人信息
                Sensitive Personal Information means any Personal Information that once leaked or illegally used, is likely to cause harm to the personal dignity of the relevant natural person or potentially endangers the physical and property safety of the individual, including biometric data, religious belief, special identity, medical/health data, financial account information and location tracking data, etc., and Personal Information of minors under the age of 14.
                敏感个人信息是指一旦泄露或者非法使用，容易导致自然人的人格尊严受到侵害或者人身、财产安全受到危害的个人信息，包括生物识别、宗教信仰、特定身份、医疗健康、金融账户、行踪轨迹等信息，以及不满十四周岁未成年人的个人信息。
                Sensitive Personal Information is subject to additional protections or restrictions by applicable laws and regulations. Acme will only process your Sensitive Personal Information allowed by and comply with the relevant applicable laws and regulations.\s
                敏感个人信息将受到适用法律法规的额外保护或限制。Acme只会在法律允许且遵守相关法律法规的情况下，处理您的敏感个人信息。
                For the following specific purposes, we need to process your Sensitive Personal Information, otherwise, these purposes will not be achieved and may affect the rights and interests of yourself or other individuals:
                为以下特定目的，我们需要处理您的敏感个人信息，否则这些目的将无法实现，并可能影响您本人或其他人的权益：
                V. HOW DOES ACME PROVIDE YOUR PERSONAL INFORMATION TO THIRD PARTIES AND DISCLOSE PUBLICLY YOUR PERSONAL INFORMATION? \s
                Acme如何向第三方提供您的个人信息以及公开披露您的个人信息 \s
                (1) Providing your Personal Information to Third Parties\s
                向第三方提供您的个人信息
                Your Personal Information will be passed on to the following categories of third parties to process you Personal Information:
                您的个人信息将会被提供给以下第三方处理：
                •\t Companies within the Acme Group;
                                   Acme集团内的公司；
                •\tThird party service providers, for example, [for the fulfillment and provisioning of services from Acme]。
                                    第三方服务提供方，【例如，为了履行和提供Acme的服务】
                Acme may engage service providers (“Entrusted Parties”) to process your Personal Information on behalf of Acme. For example, [IT and communication service providers, cloud service providers, law firms, accountants, auditors, consultants] These Entrusted Parties are obligated to keep your Personal Information confidential and may only use your Personal Information for the purposes described in this Privacy Statement. Acme will require the Entrusted Parties to strictly abide by our measures and requirements on Personal Information and privacy protection, including but not limited to processing Personal Information according to the relevant agreement between the Entrusted Party and Acme.
                Acme可能会聘请服务提供商（“受托方”）代表Acme处理您的个人信息。例如，[IT和通信服务提供商、云服务提供商、律师事务所、会计师、审计师、顾问]。这些受托方有义务对您的个人信息保密，并且只能将您的个人信息用于本隐私政策中所述的目的。Acme将要求受托方严格遵守Acme关于个人信息和隐私保护的措施和要求，包括但不限于根据受托方与Acme之间的相关协议处理个人信息。
                (2) Merger and Acquisition\s
                     合并和收购
                In the event of a merger and acquisition, division, dissolution or declaration of bankruptcy scenario, involving the transfer of Personal Information, Acme will require the new company or organization holding your Personal Information to observe this Privacy Statement, otherwise Acme will require such company or organization to seek your consent again.  \s
                在发生涉及个人信息转让的合并、收购、分立、解散或破产清算等情形时，Acme会要求新的持有您个人信息的公司或组织继续受本隐私政策的约束，否则Acme将要求该公司或组织重新向您征求授权同意。  \s
                (3) Public Disclosure  \s
                     公开披露  \s
                Acme will not disclose your Personal Information publicly except:  \s
                Acme不会公开披露您的个人信息，但以下情况除外：   \s
                1. Having obtained your explicit consent.  \s
                        获得您的明示同意。  \s
                2.\tLaw-based disclosure: if required by applicable law, legal process, legal orders or in accordance with mandatory requirements of a competent authority, Acme may disclose your Personal Information accordingly. \s
                        基于法律的披露：在法律、法律程序、诉讼或政府主管部门强制性要求的情况下，Acme可能会公开披露您的个人信息。 \s
                VI. HOW DOES ACME PROTECT YOUR PERSONAL INFORMATION?  \s
                Acme如何保护您的个人信息\s
                1. Acme has employed security measures complying with industry standards to protect the Personal Information Acme collects via the [C4C], to prevent such Personal Information from unauthorized access, public disclosure, use, modifications, damage or loss. Acme will adopt reasonable measures to protect your Personal Information. For example, Acme has used a trusted protection mechanism to protect such Personal Information from attacks and we deploy an access control mechanism to ensure only authorized persons can access such Personal Information.  \s
                Acme已使用符合业界标准的安全防护措施来保护Acme通过【C4C】收集的个人信息，防止此类个人信息遭到未经授权访问、公开披露、使用、修改、损坏或丢失。Acme会采取一切合理的措施来保护您的个人信息。例如，Acme会使用受信赖的保护机制防止此类个人信息遭到恶意攻击；Acme会部署访问控制机制，确保只有授权人员才可访问此类个人信息。  \s
                2. Acme may adopt reasonable measures to ensure irrelevant Personal Information is not collected. Acme only keep your Personal Information within the minimum period required for fulfilling the purposes stated in this Privacy Statement, unless an extension is required or permitted by applicable law.  \s
                Acme会采取一切合理的措施，确保未收集无关的个人信息。Acme只会在达成本隐私政策所述目的所需的最短期限内保留您的个人信息，除非根据适用法律的需要或允许延长保存期。  \s
                3. Acme has put in place measures to protect your Personal Information from loss, misuse and unauthorized access. Acme will keep your Personal Information secure using reasonable security measures as appropriate, for example, encryption (e.g., SSL) and anonymization. Acme use the protection mechanisms offered by the mobile operating system inside the application's sandbox environment. Your Personal Information is also protected by application-level encryption based on 256-bit Advanced Encryption Standard (AES) or better method. Further, Acme may make available to your Company certain optional security measures for managing the [C4C] which your Company can deploy at its end, for example, single-sign-on, multi-factor authentication and other mobile device management security features. Acme will continue to improve the technical measures to protect your Personal Information collected by the [C4C].\s
                Acme已采取适当措施来防止您的个人信息遭丢失、滥用或未经授权的访问。Acme将适当采用加密技术（例如 SSL）、匿名技术等合理的安全防护措施来确保您个人信息的安全。Acme不仅在应用程序的运行环境中应用了移动端操作系统提供的保护机制，同时您的个人信息还将受到基于256位高级加密标准（AES）或更好方法的应用程序级加密保护。 此外，Acme可能会向贵公司提供一些可自行选择部署的安全防护措施来帮助管理【C4C】，例如单点登录、多重身份验证以及其他移动设备管理安全功能。Acme将不断优化技术措施，保护【C4C】收集的个人信息。
                In the event of a Personal Information security breach, Acme will notify you as required by the applicable laws and regulations. Acme will cooperate with your Company to notify the affected users and handle the event. Personal Information security breaches by the [Cloud Service] are not subject to this Privacy Statement. Personal information security breaches caused by the [Cloud Service] will be handled according to the privacy statement of the [Cloud Service].
                如果出现个人信息安全漏洞，Acme会根据适用法律法规的要求告知您。Acme将协助您的公司告知受影响的用户并处理该安全事件。由【云服务】导致的个人信息安全事件不受本隐私政策的约束。【云服务】造成的个人信息安全事件将根据【云服务】自己的隐私政策处理。
                VII. HOW CAN YOU EXERCISE YOUR RIGHT TO PROTECT PERSONAL INFORMATION?
                您如何行使您的个人信息保护权利
                In accordance with applicable laws and regulations, you are guaranteed certain rights to your Personal Information.  \s
                按照适用的法律法规，Acme保障您对自己的个人信息行使特定权利。  \s
                With respect to the Personal Information under our control, you may contact Acme at https://support.acme.example/contact-us.html should you have any questions or concerns regarding such Personal Information. To the extent Acme has retained such information with an identifier that can be connected to you, you have the following rights.
                对于由Acme控制的个人信息，如有任何问题或疑虑，请通过 https://support.acme.example/contact-us.html 联系Acme。如果Acme保存的信息中包含与您关联的标识符，您可以行使以下权利：
                (1) Accessing or requesting a copy of your Personal Information\s
                      访问您的个人信息并获取副本
                You have the right to access or request a copy of your Personal Information under our control, except for the exceptions specified in applicable laws and regulations. If you wish to exercise the right to access or request a copy of your Personal Information, you may contact Acme at https://support.acme.example/contact-us.html.\s
                您有权访问由Acme控制的您的个人信息并获取副本，但适用法律法规规定的例外情况除外。如果您想行使个人信息访问权或获取副本，请通过 https://support.acme.example/contact-us.html 联系Acme。
                If it does not incur a significant cost or cause other significant difficulties for us, upon your written request, Acme can also provide you with a copy of your Personal Information under our control (if any) that is generated during your use of the [C4C]. If you wish to access such Personal Information, please contact us at https://support.acme.example/contact-us.html.\s
                在不会产生较高成本或造成其他较大困难的情况下，应您的书面请求，Acme可以提供您在使用【C4C】期间所产生的、由Acme控制的您的个人信息（如有）的副本。如果您想访问此类个人信息，请通过 https://support.acme.example/contact-us.html 联系Acme。
                (2) Correcting your Personal Information
                     更正您的个人信息\s
                As the types of Personal Information that Acme collects is very limited, if you discover errors in your Personal Information under Acme’s control, you have the right to require Acme to make the correction. You may request a correction by contacting Acme at https://support.acme.example/contact-us.html.\s
                由于Acme作为个人信息处理者收集的个人信息类别非常有限，您不太可能需要更正由Acme控制的您的个人信息。但是，如果您发现Acme控制的您的个人信息有错误，您有权要求Acme做出更正。您可以通过 https://support.acme.example/contact-us.html 联系Acme来要求更正。
                (3) Deleting your Personal Information \s
                     删除您的个人信息 \s
                In the following cases, you may send a request to https://support.acme.example/contact-us.html to delete your Personal Information under Acme’s control:  \s
                在以下情形，您可以通过 https://support.acme.example/contact-us.html 向Acme提出删除由Acme控制的您的个人信息的请求：  \s
                1. If Acme’s behavior in processing your Personal Information violates applicable laws or regulations;  \s
                如果Acme处理您个人信息的行为违反了适用法律法规；  \s
                2. If Acme’s behavior in processing your Personal Information violates our agreement with you;  \s
                如果Acme处理您个人信息的行为违反了与您的约定；  \s
                3. If you desist from the use of the [C4C], or you cancel the account;  \s
                如果您不再使用【C4C】，或您注销了帐号；  \s
                4. If Acme desists from providing the [C4C] to you, or the retention period has expired.  \s
                如果Acme不再为您提供【C4C】。
                If you request for deletion, while the retention period provided by any law or administrative rules has not expired, or it is difficult to realize the deletion of Personal Information technically, Acme will cease the processing of Personal Information except for storing and taking necessary security protection measures for such information.
                如果您请求删除，而任何法律或行政法规规定的保留期尚未到期，或者在技术上很难实现个人信息的删除，Acme将停止除储存之外的对您个人信息的任何处理，并采取必要的安全保护措施。
                If Acme agrees to your deletion request, Acme will also inform the entities which has obtained such Personal Information from Acme to delete such Personal Information without delay, unless otherwise specified in laws and regulations, or these entities have obtained your separate authorization.
                如果Acme同意了您的删除信息请求，Acme也会通知从Acme这里获取了此类个人信息的实体，要求其立即删除，除非法律法规另有规定，或这些实体已单独获得您的授权。
                (4) Right to Stop or Restrict
                     请求停止或限制处理
                You can request Acme to stop or restrict your Personal Information from further processing in certain circumstances.
                在特定的情况下，您可以请求Acme停止或限制对您的个人信息进行进一步处理。
                (5) Right to Object
                     拒绝权
                You can request not to be subject to a decision based solely on automated processing.
                您可以拒绝仅基于自动决策处理您的个人信息。
                (6) Right to Withdraw Consent
                      撤回同意的权利
                Wherever Acme is processing your Personal Information based on your consent, you may at any time withdraw your consent. After your withdrawal, you can log out of [C4C] at any time. Upon logging out of [C4C], [C4C] will not store or process any of your Personal Information  on your mobile device . In case Acme is required to retain your Personal Information for legal reasons your Personal Information will be restricted from further processing and only retained for the term allowed by law. However, any withdrawal has no effect on past processing of Personal Information by Acme up to the point in time of your withdrawal.
                若Acme是基于您的同意处理您的个人信息，您可以随时撤回您的同意。在您撤回您的同意之后，您可以随时退出S [ C4C] 一旦退出后， [C4C] 将不会在您的移动设备中存储任何 您的个人信息。如果Acme因法律原因需要保留您的个人信息，您的个人信息将被限制进一步处理，并且仅保留法律允许的期限。然而，任何撤回都不会影响Acme在您撤回之前对您的个人信息的处理。
                (7) Canceling your Account
                     注销您的帐号
                Please note that the [C4C] is used to allow you to access and use the [Cloud Service] through your mobile device, You can log out of [C4C] at any time. Upon logging out of [C4C], [C4C] will not store any of your Personal Information on your mobile device. If you request to cancel your account on the Cloud Service, please contact your Company to cancel it, because your Company controls the Cloud Service. Please note that you will not be able to access and use the [Cloud Service] after the cancellation of your account.
                请注意本【C4C】是允许您通过您的移动设备访问和使用【云服务】的通道。您随时可以退出 C4C】。退出后， 【C4C】 将不会在您的移动设备中存储任何您的个人信息。如果您想要注销您的账号，请您联系贵公司进行删除，因为云服务由贵公司控制。请注意 如果您注销账户，您将无法访问和使用【云服务】。
                (8) Right to Lodge a Complaint
                     投诉权
                If you take the view that Acme is not processing your Personal Information in accordance with the requirements in this Privacy Statement or under applicable data protection laws, you can at any time, to the extent required by applicable law, lodge a complaint with competent data protection authority.
                如果您认为Acme没有按照本隐私政策或适用数据保护法律的要求处理您的个人信息，您可以在适用法律要求的范围内，随时向数据保护主管机构提出投诉。
                (9) Responding to Your Above Requests  \s
                     响应您的上述请求  \s
                Please submit your request in writing. To ensure security, Acme may need to verify your identity before processing your request. Acme will reply to your request within 15 working days after verification of your identity. If you have any concerns, you may contact Acme at https://support.acme.example/contact-us.html.
                请以书面形式提出请求。为保障安全，Acme可能会先要求您验证自己的身份，然后再处理您的请求。Acme将在您完成身份验证后的 15 个工作日内做出答复。如有任何疑虑，请通过 https://support.acme.example/contact-us.html 联系Acme。
                Generally, Acme will not charge fees to process any reasonable request. But if you submit the same request frequently or your request exceeds a reasonable extent, Acme may charge a fee based on our processing costs as Acme may reasonably determine. Where the requests are repeated without good reasons, or require too many technical measures (e.g. a new system is needed or current practice will be changed fundamentally), or put others’ legitimate rights and interests at risk or are very impractical (e.g. require a backup of the Personal Information stored in the tape), Acme reserves the right reject such requests.  \s
                对于合理的请求，Acme一般不收取费用。但对多次重复、超出合理限度的请求，Acme将根据处理成本酌情合理地收取一定费用。对于那些无端重复、需要过多技术手段（例如，需要开发新系统或从根本上改变现行惯例）、给他人合法权益带来风险或者非常不切实际（例如，要求用磁带备份存储个人信息）的请求，Acme有权予以拒绝。
                In the following cases, in accordance with applicable laws and regulations, Acme is unable to accommodate your request:  \s
                在下列情况下，按照适用法律法规要求，我们将无法响应您的请求：  \s
                1. Directly related to national security and national defense security;  \s
                与国家安全、国防安全直接相关的；  \s
                2. Directly related to public security, public health, and major public interests;  \s
                与公共安全、公共卫生、重大公共利益直接相关的；  \s
                3. Directly related to criminal investigation, prosecution, trial, and enforcement of judgments;  \s
                与犯罪侦查、起诉、审判和判决执行等直接相关的；  \s
                4. There is sufficient evidence indicating that you have subjective malicious intentions or abuse your rights;  \s
                有充分证据表明您存在主观恶意或滥用权利的；  \s
                5. Responding to your request will cause serious damage to the legitimate rights and interests of the data subject or other individuals or organizations;  \s
                响应您的请求将导致数据当事人或其他个人、组织的合法权益受到严重损害的；  \s
                6. Involving trade secrets. \s
                涉及商业秘密的。 \s
                VIII. PROCESSING PERSONAL INFORMATION OF CHILDREN
                       儿童个人信息的处理
                The [C4C] and any related websites, products and services are intended for adults. We consider anyone less than 14 years old a child. You represent and warrant that you are an adult and not a child and you will not transmit Personal Information of any child through the [C4C] without the explicit consent of the child’s parents or guardians. If Acme discover that Acme has collected Personal Information of children without verifiable consent of their parents or guardians, Acme will find ways to delete such data as soon as possible. \s
                【C4C】及任何相关的网站、产品和服务主要面向成年人。Acme将所有未满 14 周岁的人视为儿童。您声明并保证您不是儿童，您是一个成年人，您不会在未经儿童父母或监护人明示同意的情况下通过【C4C】传输任何儿童的个人信息。如果Acme发现自己在未获得可验证的儿童父母或监护人同意的情况下收集了儿童的个人信息，Acme则会设法尽快删除相关数据。 \s
                IX. WHERE IS YOUR PERSONAL INFORMATION STORED AND HOW IS IT TRANSFERRED CROSS-BORDER?
                     您的个人信息储存在哪里以及如何在全球范围内转移
                Your Personal Information will be stored within China (for the purpose of this Privacy Statement only, China refers to the mainland of China and does not include Hong Kong SAR, Macau SAR and Taiwan region).  However, as Acme may provide products or services via servers and resources located worldwide, your Personal Information may be transferred to jurisdictions outside China. Such jurisdictions may have different data protection laws or have no such laws. However, for your Personal Information under our control, Acme will ensure such Personal Information will have no less protection than under the laws protecting Personal Information in China.\s
                您的个人信息将会被储存在中国境内（仅为本隐私政策之目的，中国仅指中国大陆，不包含香港特别行政区、澳门特别行政区和台湾地区）。然而，鉴于Acme可能通过遍布全球的服务器和资源提供产品或服务，您的个人信息可能会转移至中国之外的辖区。此类辖区可能设有不同的数据保护法，甚至未设立相关法律。但是，对于由我们控制的您的个人信息，Acme会确保此类个人信息获得不少于中国境内的个人信息保护法所提供的保护。
                Names and contact details of such overseas recipients, the purposes and manners of processing, and the types of Personal Information to be provided are set out in Appendix II. List of Personal Information recipients.
                境外接收方的姓名、联系方式、处理目的和处理方式，以及转移出境的个人信息类型，请参阅附件2 – 个人信息接收方列表。
                X. HOW LONG DOES ACME STORE YOUR PERSONAL INFORMATION?
                     Acme会保留您的个人信息多长时间
                Acme only keeps your Personal Information within the necessary minimum period required for fulfilling the purposes stated in this Privacy Statement, unless an extension is required or permitted by applicable law. Once the retention period expires, personal data shall be deleted. Therefore, the right to access, the right to erasure, the right to rectification and the right to data portability cannot be enforced after the expiration of the retention period.
                Acme 仅在实现本隐私声明中所述目的所需的最短必要期间内保留您的个人信息，除非适用法律要求或允许延长该期限。一旦保留期限到期，个人数据将被删除。因此，访问权、删除权、更正权和数据可搬迁权在保留期限过期后将无法执行。

                XI. HOW IS THIS PRIVACY STATEMENT UPDATED?  \s
                     本隐私政策如何更新  \s
                Our Privacy Statement may be updated from time to time. If the updates to the Privacy Statement may essentially impact the rights you are entitled to under this Privacy Statement, the [C4C] will alert you of these updates through a pop-up notice or other prominent methods and obtain your explicit consent to these updates to the Privacy Statement. Without your explicit consent, Acme will not diminish the rights you are entitled to under this Privacy Statement.
                Acme可能会不时更新本隐私政策。如果本隐私政策的更新有可能实质性影响您在本隐私政策下所应享有的权利，【C4C】将通过弹出通知或其他有效方式提醒您相关内容的更新，并征求您对隐私政策更新的明示同意。  未经您明示同意，Acme不会削减您按照本隐私政策所应享有的权利。 \s
                XII. HOW MAY YOU CONTACT ACME?  \s
                      如何联系Acme\s
                If you have any question, comment or suggestion relating to this Privacy Statement, you can contact Acme at https://support.acme.example/contact-us.html. Generally, Acme will strive to reply within 15 working days.  \s
                如您对本隐私政策有任何疑问、意见或建议，请通过以下地址与Acme联系：https://support.acme.example/contact-us.html。一般情况下，Acme将在 15 个工作日内回复。
                \u2003\n\
                APPENDIX I: LIST OF PERSONAL INFORMATION COLLECTION
                附件1： 个人信息收集表
                Services/Functions
                服务/功能
                (Basic Function/Additional Function)\tManner of collection
                收集方式\tFrequency or timing of collection
                收集频率及时点\tType of Collected Personal Information
                收集的个人信息类型\tImpact of refusing to process this type of Personal Information on individuals
                拒绝处理个人信息对个人的影响
                \t\t\t\t
                Authentication.
                身份验证










                \tWhen you log in on C4C, C4C collects perosnal Information for user authentication purposes before permitting you to access C4C services.\s

                当您登录C4C时，C4C会收集您的设备唯一标识符、用户名和相关密码信息，用于用户身份验证，然后再允许您访问C4C服务。\tWhen you log in on C4C
                当您登录C4C时\tunique device identifier, username ID and related password information for user authentication purposes
                您的设备唯一标识符、用户名和相关密码信息
                \tIf you do not provide such information, C4C cannot authenticate you and without authentication you cannot access C4C services.
                如果您不提供此类信息，C4C就无法对您进行身份验证。不经过验证，您将无法访问C4C服务。

                Calendar
                日历


                \t.    To use C4C features related to your calendar information (for instance, to merge your activities for the day on C4C with your calendar information), you have to grant C4C access to your calendar on the mobile device.要使用与日历信息有关的C4C功能（例如，将C4C记录的日历活动信息与您的日历信息合并），您需要允许C4C访问移动设备上的日历。\tWhen you use C4C features related to your calendar information\tCalendar
                日历。\tTo use C4C features related to your calendar, you have to grant C4C access to your calendar on the mobile device.
                要使用与日历信息有关的C4C功能, 您需要允许C4C访问移动设备上的日历。
                Geo-location.
                地理位置\tTo use C4C features related to your geo-location on  C4C (for instance, to verify your visit to a physical store), you have to grant C4C access to the geo-location of your mobile device.
                要在C4C中使用与地理位置相关的C4C功能（例如，验证到访实体店），您需要允许C4C访问移动设备的地理位置。
                \tWhen you use C4C features related to your geo-location on  C4C

                要在C4C中使用与地理位置相关的C4C功能\tGeo-location.
                地理位置。\tTo use C4C features related to your geo-location on  C4C, you have to grant C4C access to the geo-location of your mobile device.
                要在C4C中使用与地理位置相关的C4C功能，您需要允许C4C访问移动设备的地理位置。
                Camera
                相机\tTo upload the attachments to the C4C backend cloud services, the camera may be used to take photograph for these attachments.
                为了能上传附件到C4C后端云服务，相机将用于为附件拍照片。

                \tWhen you want to upload the attachments in a form of photograph

                当您想要以照片形式上传附件时\tCamera\tIf C4C has no access to the camara, you cannot upload your scanned images.\s

                如果C4C不能通向手机里的相机功能，您将不能上传您扫描的图片。
                Photos and Media\s
                照片和媒体
                (Access to READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE).\s
                （进入READ_EXTERNAL_STORAGE & WRITE_EXTERNAL_STORAGE）

                \tWhen you upload images captured from your device or attachments stored in your device to C4C backend cloud services or when you try to download images or attachments from the C4C backend cloud services to your device, the App shall access READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE .\s
                当您上传您手机所拍的照片或您手机所储存的附件到C4C后端云服务时，或当您尝试从C4C后端云服务下载照片或附件到您的手机时，您需要授予本软件权限可进入您储存在本手机里的照片与媒体。

                \tWhen you upload images captured from your device or attachments stored in your device to C4C backend cloud services;\s
                When you try to download images or attachments from the C4C backend cloud services to your device.
                当您上传您手机所拍的照片或您手机所储存的附件到C4C后端云服务时 ;当您尝试从C4C后端云服务下载照片或附件到您的手机时\tPhotos and Media\s
                照片和媒体
                (Access to READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE).\s

                \tYou can withdraw this access at any time by turning off C4C’s access to your media and storage in the settings of your mobile device.
                您可以随时通过在手机设备的设置中关闭C4C对媒体和存储的访问权限来撤销此访问权限。
                6. Logs & Android ID
                日志和安卓ID。
                \tUse the Logs to identify and analyse the root cause of bugs ;\s
                Use the Logs to uniquely identify the device by collecting your Android ID and associating your logs to it.\s
                使用日志来识别和分析错误的根本原因;
                通过收集设备安卓 ID 并将日志关联到设备来唯一标识设备。
                \tWhile using the Logs to identify and analyse the root cause of bugs ;\s
                While using the Logs to uniquely identify the device by collecting your Android ID and associating your logs to it.\s
                当使用日志来识别和分析错误的根本原因时;
                当通过收集设备安卓 ID 并将日志关联到设备来唯一标识设备时。

                \tLogs & Android ID
                日志 & 安卓ID\tWithout access to logs, you cannot use certain features of the C4C.
                若无权限访问日志，您将不能使用C4C的特定功能。
                Notification
                通知
                (Access to  ACTION_BOOT_COMPLETED
                & No Self-Starting Behavior)
                （进入ACTION_BOOT_COMPLETED &无自启动行为）\tThe C4C app triggers push notifications to the user’s mobile device for approval tasks or when workflow conditions are met. But if the mobile device is switched off when these notifications are being sent, upon restarting, the app listens to the ACTION_BOOT_COMPLETED broadcast to ensure that these notifications are not lost and notify the user.

                C4C 软件会触发向用户移动设备发送推送通知，以执行审批任务或满足工作流条件。但是，如果在发送这些通知时移动设备已关闭，则在手机重新启动时，软件将倾听ACTION_BOOT_COMPLETED广播，以确保这些通知不会丢失并及时通知用户。\tIf the mobile device is switched off when these notifications are being sent, upon restarting, the app listens to the ACTION_BOOT_COMPLETED broadcast to ensure that these notifications are not lost and notify the user.
                如果在发送这些通知时移动设备已关闭，则在手机重新启动时，软件将倾听ACTION_BOOT_COMPLETED广播，以确保这些通知不会丢失并及时通知用户。

                \tAccess to ACTION_BOOT_COMPLETED & No Self-Starting Behavior\tWithout this feature, these notifications will get lost.
                若此软件没有此功能，则用户不能及时得到通知。

                APPENDIX II: LIST OF PERSONAL INFORMATION RECIPIENTS
                附件2 – 个人信息接收方列表
                Domestic recipients of Personal Information
                个人信息境内接收方

                Name
                姓名\tContact Information
                联系信息\tPurpose of the processing
                处理目的\tManner of processing
                处理方式\tType of Shared Personal Information
                分享的个人信息类型
                None
                无\tNone
                无\tNone
                无\tNone
                无\tNone
                无
                \t\t\t\t
                OVERSEAS RECIPIENTS OF PERSONAL INFORMATION
                个人信息海外接收方\s

                Name
                姓名\tContact Information
                联系方式\tPurpose of the processing
                处理目的\tManner of processing
                处理方式\tCountry/region
                国家/地区\tType of Shared Personal Information
                分享的个人信息类型
                Entities of Acme Group\s
                Acme集团的各公司\twebmaster[@]acme.example\tThese entities may have access to personal data for the purpose of processing customers tickets that are raised by the customer and the customers are aware of this and provide such permissions while raising tickets.
                这些实体公司可能会访问个人数据，以处理客户提出的工单，客户知晓此事并在提出工单时提供了相应权限。




                \tProcessing customer ticket raised by customer;  Customers are aware of this and provide such permissions while raising tickets.\s
                处理客户提出的工单，客户知晓此事并在提出工单给予了权限。\tCountry/region where the entities of Acme Group are located

                Acme集团各实体公司所在国家或地区\tThe personal data included in the tickets.
                客户工单里的个人数据。
                \t\t\t\t\t


                APPENDIX III – LIST OF SDKS
                SDK 清单
                Name of SDK
                SDK名称\tName of third party
                第三方名称\tDescription of scenario / Purpose
                场景描述/目的\tLink to third party’s privacy statement
                第三方隐私政策链接\tType of Personal Information to be collected
                收集的个人信息类型
                ZXing\tZXing\tThe SDK, “ZXing” shall access your camera to enable you to perform Barcode Scanning, after you give us your consent to access your camara.\s
                此SDK, “ZXing”将在您给予我们同意之后通向您手机里的相机功能以便您能进行Barcode扫描。
                \thttps://github.com/zxing/zxing/blob/master/LICENSE\tPhotos in Camera
                用户手机的相机里的照片。
                \t\t\t\t


                """.formatted();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.liceneseagreement)
                .setCancelable(false)
                .setMessage(licensestatementwithstylesForJavaDoc)
                .setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       SaveDatatoSharedPreferences();
                       oncreate();
                       onResume();

                   }
               })
                .setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // will close the app when choose cancel
                       System.exit(0);

                   }
               });
        // Create the AlertDialog object and show it
       builder.create().show();
    }

    private void SaveDatatoSharedPreferences(){
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int versionCode = pInfo.versionCode;
        SharedPreferences sharedPref=this.getSharedPreferences("com.sap.byd.cod.preferenceplugin.PREFERENCE_KEY", 0);
        SharedPreferences.Editor editor=sharedPref.edit();

        SimpleDateFormat formatter=new SimpleDateFormat("dd MM yyyy HH:mm:ss");
        Calendar c = Calendar.getInstance();
        String datetime = formatter.format(c.getTime());
        editor.putString("APP_AGREEMENT_TIME", datetime);

        editor.putInt("APP_VERSION_CODE", versionCode);

        editor.commit();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isFirstTimeorUpgradeinChina())
        {
            showDialogBoxforLicenseAgreementIfinChina();
        }else {
            oncreate();
        }
    }

    private void oncreate() {
        super.init();
        Application.initC4CExtAppLogger(this);

        C4CExtAppLog.getLoggerAdapterObject(getApplicationContext()).createLogs();

        ExLOG.d("ShowDialogBoxforLicenseAgreementIfinChina:regionalsetting", Locale.getDefault().toString());

        IntentFilter intentFilter = new IntentFilter("com.sap.cloud4custex.UnbindCydeto");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(unbindCydetoBroadcastReciver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(unbindCydetoBroadcastReciver, intentFilter);
        }
        IntentFilter intenfilterrestart = new IntentFilter("com.sap.cloud4custex.restartCydeto");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(restartCydetoBroadcastReciver, intenfilterrestart, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(restartCydetoBroadcastReciver, intenfilterrestart);
        }


        sharedPref= this.getSharedPreferences("com.sap.byd.cod.nodekitplugin.PREFERENCE_KEY", Context.MODE_PRIVATE);

        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        } else {
            WebView.setWebContentsDebuggingEnabled(false);
        }


        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

       removeCacheData();

       enableAppCache();

        File rootDir = new File(getFilesDir(), "www");

        createDummyFileForSanity(rootDir);

        List<File> rootDirs = new ArrayList<File>();
        rootDirs.add(rootDir);
        rootDirs.add(getExternalCacheDir());

        ExLOG.d("Aurora", "creating the new instance of NanoWebServer");
        webServer = new NanoWebServer(this, "localhost", Constants.EMBEDDED_SERVER_PORT, rootDirs, true, null);
        try {
                ExLOG.d("Aurora", "calling make secure of NanoWebServer");
                webServer.makeSecure(SecurityUtil.createSecuredSocketFactory(this), null);
        } catch (Exception e) {
                ExLOG.e("Aurora", e.getMessage(), e);
        }

        ExLOG.d("Aurora", "calling SSLpinning  of NanoWebServer start");

        webServer.setSslPinning(new SSLPinning());
        ExLOG.d("Aurora", "calling SSLpinning  of NanoWebServer end ");


        AsyncTask<Void, Void, Boolean> serverCheck = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                while (true) {
                    // the listening port stays -1 until the server's socket is bound, or for good
                    // once onResume's start failed (a listener thread not yet started looks the
                    // same as one a failed bind ended)
                    if(webServer.getListeningPort() != -1 || webServerStartFailed) {
                        return isLocalServerAccessible();
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            ExLOG.e("Aurora", e.getMessage(), e);
                        } catch (Exception e) {
                            ExLOG.e("Aurora", e.getMessage(), e);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean connectionStatus) {
                removeDummyFile(rootDir);
                ExLOG.d("Aurora", "Hostinng url if nanoserver is started. InAcessible : " + connectionStatus);
                if (connectionStatus) {
                    ExLOG.d("Aurora", "check if we have something in our backup dir and copy it over to data dir");
                    checkBackupDir();
                    ExLOG.d("Aurora", "check if we have something in our backup dir and copy it over to data dir ended");
                    String startUrl = Config.getStartUrl();
                    loadUrl(startUrl);
                } else {
                    boolean backupStatus = backupDataDirectory();
                    if(backupStatus) {
                        loadUrl("file:///android_asset/www/noproxy.html");
                    }
                }
            }
        };

        serverCheck.execute();

        WebView systemWebView = (WebView) appView.getView();
        auroraWebViewClient= new AuroraWebViewClient((SystemWebViewEngine)appView.getEngine());
        systemWebView.setWebViewClient(auroraWebViewClient);

        Bundle appRestrictions = ManagedAppConfigurationPlugin.getAppRestrictions(this);
        // Without the key in the app restrictions, certificate pinning stays enabled.
        SSLPinning.setMdmDisableCertPinning(appRestrictions.containsKey("disablecertificatepinning")?
                appRestrictions.getBoolean("disablecertificatepinning"):false);
        SSLPinning.setCertPinningOnByDefault(CERT_PINNING_DEFAULT_ON);

        ShortcutUtil.get(this).createShortcut();

        DBProfilerService.enableService(this);

    }


    private void askForSystemOverlayPermission() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !(Settings.canDrawOverlays(this))) {
            Intent i= new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(i);
        }
    }

     @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for(int grantResult : grantResults){
            if(grantResult == PackageManager.PERMISSION_GRANTED) {
                switch(requestCode){
                    case C4CExtAppLog.LOGGER_INITIALIZATION_PERMISSION_REQ_CODE:
                        ExLOG.d("LOGGER_INITIALIZATION", "C4C");

                        break;
                    case C4CExtAppLog.LOGGER_FUNCTIONS_PERMISSION_REQ_CODE:
                        if((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
                            ExLOG.d("LOGGER_FUNCTIONS", "C4C");
                        }
                        break;
                }
            }
        }
    }

    /**
     * This method removes cache data.
     * */
    private void removeCacheData() {
        C4CUtils.clearCacheData(this);
    }

    /**
     * Makes the web view prefer cached content over the network.
     * */
    private void enableAppCache() {
        WebView webView = (WebView)appView.getView();
        if (webView != null) {
            WebSettings settings = webView.getSettings();
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * Copies the files of the "c4ctemp" backup directory in the app's private storage
     * back to the data directory and deletes the backup directory once all are restored.
     * */
    private void checkBackupDir() {
        File backupDir = new File(getNoBackupFilesDir(), "c4ctemp");
        File[] fileList = backupDir.listFiles();
        boolean restored = true;
        if(fileList != null && fileList.length > 0) {
            for (File file : fileList) {
                if(!copyToDataDir(file)) {
                    restored = false;
                }
            }
        }
        if(restored) {
            FileUtil fileUtil = new FileUtil();
            fileUtil.deleteRecursive(backupDir);
        }
    }

    /**
     * Copies the file into the app's data directory unless it already exists there.
     * Returns false when the copy failed.
     * */
    private boolean copyToDataDir(File file) {
        File dataDir = getFilesDir().getParentFile();
        File backUpFile = new File(dataDir.getAbsolutePath() + File.separator + file.getName());
        if(!backUpFile.exists()) {
            return copyFile(file, backUpFile);
        }
        return true;
    }

    private void removeDummyFile(File webDir) {
        File dummyFile = new File(webDir + File.separator + "dummy.txt");
        if(dummyFile.exists()) {
            dummyFile.delete();
        }
    }

    /**
     * this method create a dummy file for sanity check of nanoserver.
     * */
    private void createDummyFileForSanity(File webDir) {
        if(!webDir.exists()) {
            webDir.mkdirs();
        }
        File dummyFile = new File(webDir + File.separator + "dummy.txt");
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(dummyFile);
            fileWriter.write(";)");
            fileWriter.close();
        } catch (IOException e) {
            ExLOG.d(TAG, "Unable to create dummy file for sanity check. " + e.getMessage(), e);
        } finally {
            if(fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    ExLOG.e(TAG, "Unable to close filewriter", e);
                }
            }

        }
        ExLOG.d(TAG, "Able to write the dummy file");
    }



    private boolean backupDataDirectory() {
        File dataDir = getFilesDir().getParentFile();
        File[] fileList = dataDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if(pathname.isFile()) {
                    return true;
                }
                return false;
            }
        });
        for(File file : fileList) {
            copyToExternalCache(file);
        }
        return true;
    }


    private void copyToExternalCache(File filePath) {
        File parentPath = new File(getNoBackupFilesDir(), "c4ctemp");
        File destPath = new File(parentPath.getAbsolutePath() + File.separator + filePath.getName());
        if(!parentPath.exists()) {
            parentPath.mkdirs();
        }
        if(destPath.exists()) {
            destPath.delete();
        }
        copyFile(filePath, destPath);
    }

    private boolean copyFile(File filePath, File destPath) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        try {
            fileOutputStream = new FileOutputStream(destPath);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            inputStream = new FileInputStream(filePath);
            int bytesRead;
            byte[] buffer = new byte[8096];
            while((bytesRead = inputStream.read(buffer)) !=-1){
                bufferedOutputStream.write(buffer, 0, bytesRead);
            }
            bufferedOutputStream.flush();
            return true;
        } catch (IOException e) {
            ExLOG.d(TAG, e.getMessage(), e);
            // a partial copy would count as restored at the next start
            destPath.delete();
        } finally {
            if(bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    ExLOG.e(TAG, "Unable to close BufferedOutputStream", e);
                }
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ExLOG.e(TAG, "Unable to close inputstream", e);
                }
            }
        }
        return false;
    }
    /**
     * Check whether the local server is accessible
     * @return true if the dummy file is served with status 200
     */
    private boolean isLocalServerAccessible() {

        HttpsURLConnection connection = null;
        boolean connectionResponse = false;
        try
        {
            URL url = new URL("https://" + webServer.getHostname() + ":9043/dummy.txt");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String host, SSLSession sslSession) {
                    if(host.equalsIgnoreCase("localhost")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            int responseCode = connection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                connectionResponse = true;
            }
        } catch (MalformedURLException e) {
            ExLOG.e(TAG, e.getMessage(), e);
        }catch(IOException e) {
            ExLOG.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            ExLOG.e(TAG, e.getMessage(), e);
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        return connectionResponse;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setDebugLogLevel();
        try {
            if(webServer != null && !webServer.isAlive()) {
                webServer.start(Integer.MAX_VALUE, true);
            }
        } catch (IOException e) {
            webServerStartFailed = true;
            ExLOG.e(TAG, "Unable to start web server", e);
        }
        if(!mBound) {
            boolean binded = doBindService();
            if(!binded) {
                ExLOG.e(TAG, "Unable to bind to NKService");
            }
        }
    }

    private void setDebugLogLevel() {
        // beside the logger's logs folder: Documents/c4cex from Android 11 on
        File file = new File(new File(C4CExtAppLog.getLoggerAdapterObject(this).getLogFolderPath()).getParentFile(), "debug");
        if(file.exists()) {
            ExLOG.setLogLevel(android.util.Log.DEBUG);
        }
    }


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
                Iterator<String> keys = jObj.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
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
        String url = uri.toString();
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
            if (bodyObject != null && ((String) bodyObject).length() > Constants.IPC_PAYLOAD_THRESHOLD)
            {
                Uri uri = serializeToFile(request);
                bundle.putParcelable("request", uri);
            }
            else
            {
                // The cast holds because convertSessionToRequest always builds a HashMap.
                bundle.putSerializable("request", (HashMap<String, Object>) request);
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
                        responseText[0] = handleResponse(msg);
                        latch.countDown();
                    }
                });
                msg.replyTo = messengerLoop;
                mService.send(msg);

            } catch (RemoteException e)
            {
                ExLOG.e(TAG, "Unable to send parcel to service", e);
                // no reply will come: the request is answered with the 404 fallback
                latch.countDown();
            }

            try
            {
                // Waits with no timeout for a sent request. The PERF log measures from just before
                // sending to the reply's arrival.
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


                // A non-empty responseText other than "null" wins and is sent as text. Either way
                // the other reply headers are copied below.
                NanoHTTPD.Response response = null;
                if (!TextUtils.isEmpty(responseText) && !responseText.equalsIgnoreCase("null"))
                {
                    response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.convertStatusCode(status), contentType, responseText);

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
                    response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.convertStatusCode(status), contentType, inputStream, buffer.length);
                }
                if (response != null)
                {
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

	
	
	/**
	 * Represents the main logic of web view. Responsible for caching and fetch
	 * resources from main application. Overrides event for SSL error.
	 * 
	 */
	class AuroraWebViewClient extends SystemWebViewClient {
		private DiskLruCache cache;
		private static final String CHARSET_UTF8 = "utf-8";
		
		public AuroraWebViewClient(SystemWebViewEngine parentEngine) {
			super(parentEngine);
			try {
				int version = Aurora.this.getPackageManager().getPackageInfo(Aurora.this.getPackageName(), 0).versionCode;
				cache = DiskLruCache.open(new File(Aurora.this.getCacheDir(), "webview_cache"), version, 2, Integer.MAX_VALUE);
			} catch (PackageManager.NameNotFoundException e) {
				ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
			} catch (IOException e) {
				ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
			}
		}
		
		public void closeCache() {
			if (cache != null) {
				try {
					cache.close();
				} catch (IOException e) {
					ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
				}
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			String path = request.getUrl().getEncodedPath();
			
			/*
			 * Case when request's path is related to some resource, then we are using cached version or store it in the cache.
			 */
			if (path.startsWith("/resources") || path.startsWith("/plugins")) {
	            try {
	            	String cacheKey = String.valueOf(Math.abs(path.hashCode()));
	            	DiskLruCache.Snapshot cached = cache.get(cacheKey);
	            	if (cached != null) {
	            		cached.close();
	            		return useCachedResource(cacheKey);
	            	} else {
	            		cacheKey = loadFromResource(path);
		            	if (cacheKey != null) {
		            		return useCachedResource(cacheKey);
		            	}
	            	}
	            } catch (IOException e) {
	                ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
	            }
			}
			
			/*
			 * Requests flagged with the "sap-cache" header are served from the cache,
			 * or fetched and stored into the cache.
			 */
			Map<String, String> headers = request.getRequestHeaders();
			if (headers.containsKey("sap-cache")) {
				if (headers.get("sap-cache").equalsIgnoreCase("true")) {
					String url = request.getUrl().toString();
					try {
						String key = String.valueOf(Math.abs(url.hashCode()));
						DiskLruCache.Snapshot cached = cache.get(key);
						if (cached != null) {
							cached.close();
							return useCachedResource(key);
						} else {
							WebResourceResponse wrr = fetch(request);
							if (wrr != null) {
								saveToCache(url, wrr.getData(), wrr.getMimeType(), wrr.getResponseHeaders());
							}
						}
					} catch (IOException e) {
						ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
					}
				}
			}
			return super.shouldInterceptRequest(view, request);
		}
		
		private WebResourceResponse useCachedResource(String key) {
			try {
				DiskLruCache.Snapshot snapshot = cache.get(key);
				if (snapshot != null) {
		    		JSONObject metadata = new JSONObject(snapshot.getString(0));
		    		JSONObject headers = metadata.getJSONObject("headers");
		    		Iterator<String> it = headers.keys();
		    		Map<String, String> headersMap = new HashMap<String, String>();
	            	while (it.hasNext()) {
	            		String headerName = it.next();
	            		headersMap.put(headerName, headers.getString(headerName));
	            	}
	        		return new WebResourceResponse(
	        				metadata.getString("mimeType"),
	        				metadata.getString("encoding"), 				// WebResourceResponse doesnt support non utf-8 chars sets
	        				metadata.getInt("statusCode"),
	        				metadata.getString("responseMessage"),
	        				headersMap,
	        				snapshot.getInputStream(1));
		    	}
			} catch (IOException e) {
				ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
			} catch (JSONException e) {
				ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
			}
			
			return null;
		}
		
		private String loadFromResource(String request) {
    		String path = getFilesDir().getAbsolutePath();
    		File file = new File(path.concat("/www/").concat(request));
    		
    		if (!isInsideFolder(new File(path.concat("/www")), file)) {
    			return null;
    		}
    		
    		if (file.exists()) {
    			String mime = getMimeType(file.getAbsolutePath());
    			Map<String, String> headers = new HashMap<String, String>();
    			headers.put("Cache-Control", "max-age=604800");
    			try {
    				return saveToCache(request, new FileInputStream(file), mime, headers);
				} catch (FileNotFoundException e) {
					ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
					return null;
				}
    		}
    		
    		return null;
    	}
		
		private boolean isInsideFolder(File folder, File file) {
			try {
				String base = folder.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				ExLOG.e("com.sap.cloud4custex.aurora", e.getMessage());
				return false;
			}
		}
    
        private String getMimeType(String file) {
        	String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        	String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        	
        	// Scripts and JSON get fixed types; anything unknown falls back to "plain/text"
        	switch(extension) {
        		case "js":
        			mime = "application/javascript";
                    break;
        		case "json":
        			mime = "application/json";
                    break;
                default:
                	if (mime == null) {
                		mime = "plain/text";
                	}
        	}
        	
        	return mime;
        }
		
		private String saveToCache(String request, InputStream response, String mimeType, Map<String, String> responseHttpHeaders) {
			try {
				String cacheKey = String.valueOf(Math.abs(request.hashCode()));
				DiskLruCache.Snapshot snapshot = cache.get(cacheKey);
				
				if (snapshot != null) {
					// Meta data loaded from cache storage
					responseHttpHeaders.clear();
					String metadataAsJson = snapshot.getString(0); // "0" index for meta data ( headers, mime-types ... )
			    	JSONObject metadata = new JSONObject(metadataAsJson);
			    	String mime = metadata.optString("mimeType");
			    	responseHttpHeaders.put("Content-Type", mime);
			    	snapshot.getInputStream(1).close();
			    	return cacheKey;
				} else {
					// Meta data saved in cache storage
					DiskLruCache.Editor editor = cache.edit(cacheKey);
					if (editor == null) {
						// another request is writing this entry: this one is not cached
						response.close();
						return null;
					}
					JSONObject metadata = new JSONObject();
					JSONObject headersAsJson = new JSONObject();
					for(Map.Entry<String, String> header : responseHttpHeaders.entrySet()) {
						headersAsJson.put(header.getKey(), header.getValue());
					}
					metadata.put("encoding", CHARSET_UTF8);			    				// WebResourceResponse doesnt support non utf-8 chars sets
					metadata.put("headers", headersAsJson);
					metadata.put("mimeType", mimeType);
					metadata.put("statusCode", 200);
					metadata.put("responseMessage", "OK");
					
					editor.set(0, metadata.toString());
					BufferedOutputStream output = new BufferedOutputStream(editor.newOutputStream(1));
					BufferedInputStream input = new BufferedInputStream(response);
					int read;
					byte[] buffer = new byte[8192];
					while ((read = input.read(buffer)) != -1) {
						output.write(buffer, 0, read);
					}
					output.close();
					input.close();
					
					cache.flush();
					editor.commit();
					return cacheKey;
				}
			} catch (IOException e) {
				ExLOG.e(TAG, e.getMessage());
			} catch (JSONException e) {
				ExLOG.e(TAG, e.getMessage());
			}
			
			return null;
		}
		
		private WebResourceResponse fetch(WebResourceRequest request) {
			Uri url = request.getUrl();
			
			try {
				URL webUrl = new URL(url.toString());
				HttpsURLConnection conn = (HttpsURLConnection) webUrl.openConnection();
				conn.setHostnameVerifier(new HostnameVerifier() {
					
					@Override
					public boolean verify(String host, SSLSession session) {
						return host.equalsIgnoreCase("localhost");
					}
				});
				conn.setRequestMethod(request.getMethod());
				conn.setDoInput(true);
				conn.setUseCaches(true);
				
				Map<String, String> headers = request.getRequestHeaders();
				for(Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
				
				// Query the resource response headers
				Map<String, List<String>> originalHeaders = conn.getHeaderFields();
				Map<String, String> wrrHeaders = new HashMap<String, String>();
				
				// Multiple values of a header are joined with commas
				// The "Content-Type" not supported because it is already being sent as mime
				for(Map.Entry<String, List<String>> originalHeader : originalHeaders.entrySet()) {
					if (!TextUtils.isEmpty(originalHeader.getKey())) {
						if (!originalHeader.getKey().equalsIgnoreCase("content-type")) {
							StringBuilder sb = new StringBuilder();
							for(String header : originalHeader.getValue()) {
								sb.append(header + ",");
							}
							String orgHeadersValuesDelimAsStr = sb.toString();
							sb.setLength(0);
							orgHeadersValuesDelimAsStr = orgHeadersValuesDelimAsStr.substring(0, orgHeadersValuesDelimAsStr.lastIndexOf(","));
							wrrHeaders.put(originalHeader.getKey(), orgHeadersValuesDelimAsStr);
						}
					}
				}
				
				return new WebResourceResponse(conn.getHeaderField("content-type"), CHARSET_UTF8, 	// WebResourceResponse doesnt support non utf-8 chars sets
						conn.getResponseCode(), 
						conn.getResponseMessage(), 
						wrrHeaders, 
						conn.getInputStream());
			} catch (IOException e) {
				ExLOG.e("com.sap.cloud4custex.aurora", "Unable to fetch metadata", e);
			}
			
			return null;
		}
		
		/**
		 * Override event that is locating SSL error. The default behavior is rejecting
		 * the call, but an untrusted certificate of the local endpoints is accepted when
		 * it is the app's own, whose public key SecurityUtil generated.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			String message = "SSL Error: ";
	    	if (SslError.SSL_UNTRUSTED == error.getPrimaryError() && (error.getUrl().startsWith("https://localhost:9043") || error.getUrl().startsWith("wss://localhost:9044"))) {
				if (SecurityUtil.isLocalhostCertificate(error.getCertificate())) {
					handler.proceed();
				} else {
					message = "SSL Error: The certificate has not trusted.";
					handler.cancel();
					ExLOG.e(TAG, message);
				}
			} else {
				if (error.getPrimaryError() == SslError.SSL_EXPIRED) {
					message = "SSL Error: The certificate has expired.";
				} else if (error.getPrimaryError() == SslError.SSL_IDMISMATCH || error.getPrimaryError() == SslError.SSL_NOTYETVALID) {
					message = "SSL Error: The certificate Hostname mismatch.";
				}
				// Cancel any other error.
				handler.cancel();
				ExLOG.e(TAG, message);
			}
	    }
		
		@Override
	    public void onReceivedClientCertRequest( WebView view, ClientCertRequest request ) {
	    	super.onReceivedClientCertRequest(view, request);
	    }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean superHandled = super.shouldOverrideUrlLoading(view, url);
			Uri uri = Uri.parse(url);
			String fileUri = fileUriFromUrl(uri);
			String fileCacheDirPath = Aurora.this.getFilesDir().getAbsolutePath().concat("/www/");
			boolean isExternalFile = fileUri != null && new File(fileUri).exists() ? true : false; 
			boolean fileIsInDirectory = fileUri != null && fileUri.startsWith(fileCacheDirPath);
			 //Check if url is a file url
			if(isExternalFile && !fileIsInDirectory)
			{
				String fullPath = filePathFromFileUri(fileUri);
				File file = new File(fullPath);
				String mime = getMimeType(url);
				
				if(file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					try {
						// a content URI the viewer may read: a file URI would expose the path and throw
						intent.setDataAndType(FileProvider.getUriForFile(Aurora.this, PROVIDER_AUTHORITY, file), mime);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Aurora.this.startActivity(intent);
					} catch (IllegalArgumentException | ActivityNotFoundException e) {
						ExLOG.e(TAG, "Unable to open the file " + fullPath, e);
					}
				}else{
					Toast.makeText(Aurora.this, "Download file not found", Toast.LENGTH_LONG).show();
				}
				return true;
			}
			if (Aurora.this.handleTICall(view, url)) {
				return true;
			}
			if (Aurora.this.handleSafeExternalCall(view, superHandled, uri)) {
				return true;
			}
			return superHandled;
		}
		
		String fileUriFromUrl(Uri url){
			return url.getPath();
		}
		
		String filePathFromFileUri(String fileUri){
			return fileUri.replaceFirst("file://", "");
		}
	}
	
}
