package com.sap.cloud4custex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.sap.byd.cod.managedappconfiguration.ManagedAppConfigurationPlugin;
import com.sap.byd.cod.updateplugin.FileUtil;
import com.sap.cloud4custex.embeddedserver.NanoWebServer;
import com.sap.cloud4custex.logger.C4CExtAppLog;
import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.profiling.DBProfilerService;
import com.sap.cloud4custex.security.CertPinning.SSLPinning;
import com.sap.cloud4custex.security.SecurityUtil;
import com.sap.shortcutitems.ShortcutUtil;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewEngine;

public class Aurora extends CordovaActivity {

    public static String TAG = "Aurora";

    private boolean mBound;
    private NanoWebServer webServer;
    private SharedPreferences sharedPref;
    private AuroraWebViewClient auroraWebViewClient;

    private BroadcastReceiver unbindCydetoBroadcastReciver;
    private BroadcastReceiver restartCydetoBroadcastReciver;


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
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(unbindCydetoBroadcastReciver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(unbindCydetoBroadcastReciver, intentFilter);
        }
        IntentFilter intenfilterrestart = new IntentFilter("com.sap.cloud4custex.restartCydeto");

        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(restartCydetoBroadcastReciver, intenfilterrestart, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(restartCydetoBroadcastReciver, intenfilterrestart);
        }


        sharedPref= this.getSharedPreferences("com.sap.byd.cod.nodekitplugin.PREFERENCE_KEY", 0);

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
        webServer = new NanoWebServer(this, "localhost", 9043, rootDirs, true, null);
        try {
                ExLOG.d("Aurora", "calling make secure of NanoWebServer");
                webServer.makeSecure(SecurityUtil.createSecuredSocketFactory(this), null);
        } catch (Exception e) {
                ExLOG.e("Aurora", e.getMessage(), e);
        }

        ExLOG.d("Aurora", "calling SSLpinning  of NanoWebServer start");

        webServer.setSslPinning(new SSLPinning());
        ExLOG.d("Aurora", "calling SSLpinning  of NanoWebServer end ");


        AsyncTask<Void, Void, Boolean> aurora = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                while (true) {
                    if(webServer.wasStarted()) {
                        Boolean resultUrl = isLocalServerAccessible();
                        return resultUrl;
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

        aurora.execute();

        WebView systemWebView = (WebView) appView.getView();
        auroraWebViewClient= new AuroraWebViewClient((SystemWebViewEngine)appView.getEngine());
        systemWebView.setWebViewClient(auroraWebViewClient);

        Bundle appRestrictions = ManagedAppConfigurationPlugin.getAppRestrictions(this);
        // Without the key in the app restrictions, certificate pinning stays enabled.
        SSLPinning.setMdmDisableCertPinning(appRestrictions.containsKey("disablecertificatepinning")?
                appRestrictions.getBoolean("disablecertificatepinning"):false);
        SSLPinning.setCertPinningOnByDefault(true);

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
                    case 3000:
                        ExLOG.d("LOGGER_INITIALIZATION", "C4C");

                        break;
                    case 3100:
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
     * Copies the files of the "c4ctemp" backup directory in public external storage
     * back to the data directory and deletes the backup directory.
     * */
    private void checkBackupDir() {
        File backupDir = Environment.getExternalStoragePublicDirectory("c4ctemp");
        File[] fileList = backupDir.listFiles();
        if(fileList != null && fileList.length > 0) {
            for (File file : fileList) {
                copyToDataDir(file);
            }
        }
        FileUtil fileUtil = new FileUtil();
        fileUtil.deleteRecursive(backupDir);
    }

    /**
     * Copies the file into the app's data directory unless it already exists there.
     * */
    private void copyToDataDir(File file) {
        File dataDir = getFilesDir().getParentFile();
        File backUpFile = new File(dataDir.getAbsolutePath() + File.separator + file.getName());
        if(!backUpFile.exists()) {
            copyFile(file, backUpFile);
        }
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
        File parentPath = Environment.getExternalStoragePublicDirectory("c4ctemp");
        File destPath = new File(parentPath.getAbsolutePath() + File.separator + filePath.getName());
        if(!parentPath.exists()) {
            parentPath.mkdirs();
        }
        if(destPath.exists()) {
            destPath.delete();
        }
        copyFile(filePath, destPath);
    }

    private void copyFile(File filePath, File destPath) {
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

        } catch (IOException e) {
            ExLOG.d(TAG, e.getMessage(), e);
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
                public boolean verify(String s, SSLSession sslSession) {
                    if(s.equalsIgnoreCase("localhost")) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            int responseCode = connection.getResponseCode();
            if(responseCode == 200)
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
        File file = new File(Environment.getExternalStorageDirectory() + "/c4cex/debug");
        if(file.exists()) {
            ExLOG.setLogLevel(android.util.Log.DEBUG);
        }
    }

}
