/*
 * Cordova plugin that opens a local file in another app through the openFile action. execute
 * checks read permission, copies the file into a plugin cache directory and watches the copy with
 * a FileObserver that counts opens and closes. It then starts an ACTION_VIEW intent, with a
 * content URI on Android N and later and a file URI before that. onStart, onResume and onDestroy
 * delete copies whose counter is zero and empty the directory once no copies are tracked.
 * fileDirPath and filePathToObserver are static and shared. pluginInitialize creates the map and
 * onDestroy sets it to null, so the lifecycle hooks rely on that order.
 */
package com.sap.byd.cod.showfileplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.sap.cloud4custex.logger.ExLOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONException;

public class ShowFilePlugin extends CordovaPlugin {

    private static final String TAG = ShowFilePlugin.class.getName();
    /**
     * Open and both close events are watched so ShowFileObserver can keep a count of open handles.
     */
    private static final int EVENTS = FileObserver.CLOSE_WRITE | FileObserver.CLOSE_NOWRITE |
            FileObserver.OPEN;
    /**
     * The two request codes let onRequestPermissionResult tell the startup cleanup request apart
     * from an openFile call waiting to be replayed.
     */
    private static final int SHOW_FILE_INIT_PERMISSION_REQUEST_CODE = 4000;
    private static final int SHOW_FILE_OPEN_PERMISSION_REQUEST_CODE = 4001;
    private static final String APP_CACHE = "c4cex";
    /**
     * On API 33 and later the static block sets this to public Downloads/c4cex; cleanPreviousFiles
     * later overwrites it. While it is null, copyToDownload refuses to copy and
     * deleteFilePathDownloads does nothing.
     */
    private static String fileDirPath = null;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            fileDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + APP_CACHE;
        }
    }
    private Uri fileUri;
    /**
     * Keyed by the absolute path of each copy; entries are added in execute and dropped by
     * cleanFileObservers.
     */
    private static Map<String, ShowFileObserver> filePathToObserver = null;
    public static final String PROVIDER_AUTHORITY = "com.sap.byd.cod.showfileplugin";
    /**
     * The ordinal is sent to JavaScript as the error code (ErrorNotFilePath 0, ErrorNotFound 1,
     * ErrorNotCopy 2, ErrorNotPreview 3), so reordering the constants changes the codes.
     */
    enum ErrorType{
        ErrorNotFilePath,
        ErrorNotFound,
        ErrorNotCopy,
        ErrorNotPreview,
        ErrorCount,
    }
    // Permissions for external storage access
    private String[] showFilePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String storge_permissions_33[] = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
};

    /**
     * Both permission requests use this, so API 33 and later asks for the media permissions and
     * older versions ask for external storage read and write.
     */
    public String[] permissions() {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
        return  storge_permissions_33;
        }else{
        return showFilePermissions;
        }
    }

    /**
     * If the extension found in the string has no MIME type, the lookup is retried on the
     * URL-encoded string. It returns null when neither attempt gives a type; for example,
     * "report.pdf" gives application/pdf.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (null == type) {
            try {
                // Java requires every platform to support UTF-8, so this catch is not reached.
                url = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
        return type;
    }

    /**
     * Copies the file under its own name into fileDirPath, replacing an earlier copy with that
     * name. It returns the copy's absolute path, or null when the source is missing, the directory
     * is unset or any exception occurs.
     */
    private static String copyToDownload(String path) {
        File file = new File(path);
        if (false == file.exists()) {
            ExLOG.e(TAG, "copyToDownload: false == file.exists()");
            return null;
        }
        if (null == fileDirPath) {
            Log.e(ShowFilePlugin.TAG, "copyToDownload: null == ShowFilePlugin.fileDirPath, attempting to initialize...");
            if(null == fileDirPath){
                Log.e(ShowFilePlugin.TAG, "Failed to initialize ShowFilePlugin.fileDirPath");
                return null;
            }
        }
        File dest = null;
        FileChannel inChannel = null, outChannel = null;
        try {
            File destDir = new File(fileDirPath);
            // The mkdirs result is ignored; if the directory cannot be made, opening the output
            // stream throws and null is returned.
            destDir.mkdirs();
            dest = new File(destDir, file.getName());
            String destPath = dest.getAbsolutePath();
            inChannel = new FileInputStream(path).getChannel();
            outChannel = new FileOutputStream(dest.getAbsolutePath()).getChannel();
            // Transfers the whole source, from position 0 through its size, in one call.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            return destPath;
        } catch (Exception e) {
            ExLOG.e(TAG, "copyToDownload: " + e.getMessage(), e);
            return null;
        } finally {
            if (null != inChannel) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    ExLOG.e(TAG, "copyToDownload: " + e.getMessage(), e);
                }
            }
            if (null != outChannel) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    ExLOG.e(TAG, "copyToDownload: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Only copies whose open count is zero are dropped: watching stops, the copy is deleted and
     * the entry is removed through the iterator so the map can change during the loop. A copy the
     * viewer has not opened yet also counts zero.
     */
    private static void cleanFileObservers() {
        Iterator<Map.Entry<String, ShowFileObserver>> itr = filePathToObserver.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, ShowFileObserver> pair = itr.next();
            ShowFileObserver fileObserver = pair.getValue();
            if (0 == fileObserver.openCounter) {
                fileObserver.stopWatching();
                if (fileObserver.file.exists()) {
                    fileObserver.file.delete();
                } else {
                    ExLOG.i(TAG, "cleanFileObservers: No file found " + fileObserver.path);
                }
                itr.remove();
            }
        }
    }

    /**
     * Chooses the cache directory by API level: the app's external files directory on Q and later,
     * otherwise shared external storage, in both cases under Download/c4cex. It then creates the
     * directory and empties it. If creation fails, the path is cleared so that no copies are made.
     */
    private void cleanPreviousFiles() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            fileDirPath = cordova.getActivity().getExternalFilesDir(null).getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + APP_CACHE;
        } else {
            fileDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + APP_CACHE;
        }
        File dirFiles = new File(fileDirPath);
        if (dirFiles.exists() || dirFiles.mkdirs()) {
            deleteFilePathDownloads();
        } else {
            ExLOG.e(TAG, "cleanPreviousFiles: could not create our download directory");
            fileDirPath = null;
        }
    }

    /**
     * Deletes only the direct children of the directory; File.delete does not remove a
     * subdirectory that still has contents.
     */
    private static void deleteFilePathDownloads() {
        if (null == fileDirPath) return;
        File dir = new File(fileDirPath);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public void onResume(boolean multitasking) {
        cleanFileObservers();
        // An empty map means no copy is in use, so leftover files from earlier sessions can be
        // removed as well.
        if (0 == filePathToObserver.size()) deleteFilePathDownloads();
        super.onResume(multitasking);
    }

    @Override
    public void onStart() {
        cleanFileObservers();
        if (0 == filePathToObserver.size()) deleteFilePathDownloads();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        cleanFileObservers();
        if (0 == filePathToObserver.size()) deleteFilePathDownloads();
        // Resetting the static state makes the next plugin instance rebuild it in
        // pluginInitialize.
        fileDirPath = null;
        filePathToObserver.clear();
        filePathToObserver = null;
        super.onDestroy();
    }

    @Override
    public void pluginInitialize() {
    	// Check whether permissions are given or not.
        // If not , we need to request the permissions.
        filePathToObserver = new HashMap<>();
        // The map is created before this check so the lifecycle hooks have a map even while
        // cleanup waits for permission. If permission is missing, cleanup runs from
        // onRequestPermissionResult.
        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cleanPreviousFiles();
        } else {
            PermissionHelper.requestPermissions(this, SHOW_FILE_INIT_PERMISSION_REQUEST_CODE, permissions());
        }
    }

    /**
     * On API 33 and later, all-files access or any one of the three media permissions counts as
     * read access; older versions need READ_EXTERNAL_STORAGE.
     */
    private boolean hasReadPermission() {
    	// If OS is >= android 13 and all permissions are not granted we will not be able to read.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            boolean showFilePermission = (Environment.isExternalStorageManager()
                    || PermissionHelper.hasPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    || PermissionHelper.hasPermission(this, Manifest.permission.READ_MEDIA_VIDEO)
                    || PermissionHelper.hasPermission(this, Manifest.permission.READ_MEDIA_AUDIO));
            return showFilePermission;
        }
        else {
            return PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }
    private CordovaArgs args;
    private String action;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        if (null == action || !action.equals("openFile")) {
            ExLOG.i(TAG, "execute: Invalid action : " + action);
            return false;
        }
        // If not all permissions are granted, we will call requestPermissions.
        if (!hasReadPermission()) {
            ExLOG.i(TAG, "execute: openFile: not all permissions");
            // The call is stored so onRequestPermissionResult can replay it. Returning true keeps
            // the callback pending, and a second call made before the result arrives replaces the
            // stored one.
            this.callbackContext = callbackContext;
            this.action = action;
            this.args = args;
            PermissionHelper.requestPermissions(this, SHOW_FILE_OPEN_PERMISSION_REQUEST_CODE, permissions());
            return true;
        }
        // Getting file path from args and checking whether the file is existing or not
        String filePath = args.getString(0);
        if (null == filePath) {
            ExLOG.i(TAG, "execute: openFile: not filePath");
            callbackContext.error(ErrorType.ErrorNotFilePath.ordinal());
            return true;
        }
        // The MIME type is looked up on the lowercased path before URL decoding, so
        // "Report%20A.PDF" is checked as "report%20a.pdf".
        String mime = getMimeType(filePath.toLowerCase());
        if (null == mime) {
            ExLOG.i(TAG, "execute: openFile: not mimeType for : " + filePath.toLowerCase());
            callbackContext.error(ErrorType.ErrorNotPreview.ordinal());
            return true;
        }
        try {
            // Decoding turns "%20" and '+' into spaces so that the File check matches the name on
            // disk.
            filePath = URLDecoder.decode(filePath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        boolean file_exist = new File(filePath).exists();
        if (file_exist) {
            ExLOG.i(TAG, "execute: openFile: file found : " + filePath);
            // The viewer gets the copy, never the original path.
            String pathOnDownload = copyToDownload(filePath);
            if (null == pathOnDownload) {
                callbackContext.error(ErrorType.ErrorNotCopy.ordinal());
                return true;
            }
            File file = new File(pathOnDownload);
            // The observer is registered and started before the viewer launches, so the viewer's
            // open is counted.
            ShowFileObserver showFileObserver = new ShowFileObserver(pathOnDownload, file);
            filePathToObserver.put(pathOnDownload, showFileObserver);
            showFileObserver.startWatching();
            Intent showFileIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The content URI comes from ShowFileProvider under PROVIDER_AUTHORITY. Read and
                // write access is then granted to each package returned by the activity query.
                fileUri = ShowFileProvider.getUriForFile(cordova.getActivity(), ShowFilePlugin.PROVIDER_AUTHORITY, file);
                Context baseContext = cordova.getActivity().getApplicationContext();
                List<ResolveInfo> resInfoList = baseContext.getPackageManager().queryIntentActivities(showFileIntent, PackageManager.MATCH_DEFAULT_ONLY);
                ExLOG.i(TAG, "execute: openFile: resInfoList.size() " + resInfoList.size());
                if(resInfoList.isEmpty()) {
                    ExLOG.i(TAG, "execute: openFile: resInfoList is empty, try to get all packages");
                    // Falls back to every matching activity, not only the default-category ones,
                    // when the first query finds none.
                    resInfoList = baseContext.getPackageManager().queryIntentActivities(showFileIntent, PackageManager.MATCH_ALL);
                }
                if(resInfoList.isEmpty()) {
                    ExLOG.i(TAG, "execute: openFile: resInfoList still is empty");
                }
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    ExLOG.i(TAG, "execute: openFile: resolveInfo.activityInfo.packageName: " + packageName);
                    baseContext.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                showFileIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                showFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                showFileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            } else {
                // Before Android N a plain file URI is used, with no provider and no grants.
                fileUri = Uri.fromFile(file);
            }
            showFileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // setDataAndType sets the URI and the MIME type together.
            showFileIntent.setDataAndType(fileUri, mime);
            cordova.getActivity().startActivity(showFileIntent);
            callbackContext.success();
            return true;
        }
        ExLOG.i(TAG, "execute: openFile: file not found : " + filePath);
        callbackContext.error(ErrorType.ErrorNotFound.ordinal());
        return true;
    }

    /**
     * For each granted result, the init code runs cleanPreviousFiles once per granted permission.
     * The open code replays the stored execute at most once, guarded by openFileExecuted. If no
     * permission is granted for the open code, the stored callback gets ErrorNotFound.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        boolean openFileExecuted = false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // Denied Permission
            } else {
                switch (requestCode) {
                    case SHOW_FILE_INIT_PERMISSION_REQUEST_CODE:
                        cleanPreviousFiles();
                        break;
                    case SHOW_FILE_OPEN_PERMISSION_REQUEST_CODE:
                        if (!openFileExecuted) {
                            this.execute(action, args, callbackContext);
                        }
                        openFileExecuted = true;
                        break;
                    default:
                }
            }
        }
        if (!openFileExecuted && requestCode == SHOW_FILE_OPEN_PERMISSION_REQUEST_CODE) {
            callbackContext.error(ErrorType.ErrorNotFound.ordinal());
        }
    }

    /**
     * Keeps a count of opens minus closes on one copy; cleanFileObservers treats zero as "not in
     * use".
     */
    class ShowFileObserver extends FileObserver {
        private String path = null;
        private File file = null;
        private int openCounter = 0;

        /**
         * Leaves path and file null; only the two-argument constructor sets them.
         */
        public ShowFileObserver(String path, int mask) {
            super(path, mask);
        }

        public ShowFileObserver(String path, File file) {
            super(path, EVENTS);
            this.path = path;
            this.file = file;
        }

        @Override
        public void onEvent(int event, String path) {
            if (event == FileObserver.CLOSE_NOWRITE || event == FileObserver.CLOSE_WRITE) openCounter--;
            if (event == FileObserver.OPEN) openCounter++;
        }
    }
}
