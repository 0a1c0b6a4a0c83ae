/*
 * Acts as a Cordova plugin that prepares and refreshes the app's local web content: it extracts
 * bundled asset folders and component packages into the app's files directory, checks and
 * downloads component updates in parallel through ComponentPackage, clears caches before an
 * upgrade, and reads a store web page to see whether a newer app version is published. Each
 * execute call routes one JavaScript action and resets the shared callbackContext and
 * TARGET_BASE_PATH fields first. Extraction progress comes back from ComponentPackage through the
 * UnzipProgressCallback methods and is pushed to the callback that getProgress stored, so
 * getProgress has to be called before any progress is reported.
 */
package com.sap.byd.cod.updateplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sap.cloud4custex.C4CUtils;
import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the progress callback (UpdatePlugin.this) to the packages built for checking and
 * copying; download packages get null and report no progress.
 */
public class UpdatePlugin extends CordovaPlugin implements FileUtil.UnzipProgressCallback
{
	private static final int OUT_BUFFER_SIZE = 32768;
	/**
	 * Static, so one instance serves every plugin instance and thread.
	 */
	private static FileUtil fileUtil = new FileUtil();
	/**
	 * Set on every execute call to the files directory path with a trailing "/", and read later by
	 * indexPath and background work.
	 */
	private String TARGET_BASE_PATH;
	/**
	 * Progress counters. No method here resets them, so totals and processed bytes keep adding up
	 * across extraction runs for the life of the plugin instance.
	 */
	private AtomicLong currentProcessedSize = new AtomicLong();
	private AtomicLong totalProgress = new AtomicLong();
	private AtomicLong totalSizeForExtraction = new AtomicLong();
	
	public static final String CHECK_OBERON_UPDATE_ACTION = "checkOberonUpdate";
	public static final String DOWNLOAD_OBERON_UPDATE_ACTION = "downloadOberonUpdate";
	public static final String COPY_TO_DOCUMENTS_FOLDER_ACTION = "copyToDocumentsFolder";
	public static final String GET_PROGRESS_ACTION = "getProgress";
	public static final String UPGRADE_ACTION = "upgrade";
	public static final String IS_NEWER_APP_STORE_VERSION_AVAILABLE_IN_STORE_ACTION = "isNewerAppStoreVersionAvailableInStore";

	protected CallbackContext currentProgressContext;
	protected CallbackContext callbackContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
	}



	@Override
	public Boolean shouldAllowBridgeAccess(String url) {
		// Bridge access gets the same answer as the navigation check for that URL.
		return shouldAllowNavigation(url);
	}
	
	@Override
	public Boolean shouldOpenExternalUrl(String url) {
		// A null answer gives no opinion, so Cordova decides from other plugins or its default.
		return null;
	}
	

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException
	{
		// Actions that answer from the background (copy, download, upgrade) are handed their own
		// callback; the others answer through this field before execute returns.
		this.callbackContext = callbackContext;
		TARGET_BASE_PATH = cordova.getActivity().getFilesDir().getAbsolutePath() + "/";

		if (COPY_TO_DOCUMENTS_FOLDER_ACTION.equals(action))
		{
			copyToDocumentsFolder(args, callbackContext);
			return true;
		}

		if (CHECK_OBERON_UPDATE_ACTION.equals(action))
		{
			checkOberonUpdate(args);
			return true;
		}

		if (DOWNLOAD_OBERON_UPDATE_ACTION.equals(action))
		{
			downloadOberonUpdate(args, callbackContext);
			return true;
		}

		if (GET_PROGRESS_ACTION.equals(action)) {
   			// Kept so that later progress results can be sent to the same JavaScript callback.
   			this.currentProgressContext = callbackContext;

    		// Sends 0 at once with keep-callback set, which keeps the callback open for the
    		// updates that follow.
    		sendProgressUpdate(0);
			return true;
		}
		if(UPGRADE_ACTION.equals(action))
		{
			upgradeApp(callbackContext);
			return true;
		}

		if(IS_NEWER_APP_STORE_VERSION_AVAILABLE_IN_STORE_ACTION.equals(action))
		{
			ExLOG.i("In App Update", "Checking the app version available on app store");
			Activity activity = cordova.getActivity();
			String fetchAppName = "google_playstore_name";
			String packageName  = cordova.getActivity().getPackageName();
			// The store name comes from a string resource looked up by name at run time. When the
			// resource does not exist, getIdentifier returns 0 and getString then throws.
			int applicationNameResId = activity.getResources().getIdentifier(fetchAppName, "string", packageName);
			String appLocation = activity.getString(applicationNameResId);
			if(appLocation.toLowerCase().contains("google")) {
				ExLOG.i("In App Update", "App was installed from google play store");
				// Runs on the thread that called execute and blocks it until the page is read or a
				// timeout passes.
				isNewerAppStoreVersionAvailableInStore();
			} else {
				ExLOG.i("In App Update", "App was installed not from google play store");
				// Installs from any other source always answer 1.
				callbackContext.success(1);
			}
			return true;
		}

		ExLOG.d("In App Update", "Unable to process action:" + action);
		return false;
	}

	private void upgradeApp(final CallbackContext callbackContext)
	{
		ExLOG.i("UpdatePlugin:upgradeApp", "In App Update: Attempting to Upgrade App");

		// Runs on Cordova's shared pool, so execute returns before the caches are cleared.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				upgrade(callbackContext);
			}
		});
	}

	/**
	 * Answers 1 when the store version is newer than the installed one, otherwise 0. Every
	 * failure, including a page whose layout no longer matches the split markers, lands in the
	 * catch blocks and also answers 1, as a non-2xx answer does.
	 */
	private void isNewerAppStoreVersionAvailableInStore() {
		try {
			Locale currentLocale = Locale.getDefault();
			String language = currentLocale.getLanguage();
			// The page is chosen from the device's default locale: any language code containing
			// "zh" selects the first address.
			boolean isStoreLocalChina = language.toLowerCase().contains("zh");
			String storeHostName = isStoreLocalChina?"https://a.app.qq.com/o/simple.jsp?pkgname=com.sap.cloud4custex":"https://play.google.com/store/apps/details?id=com.sap.cloud4custex&hl=en";

			URL url = new URL(storeHostName);
			Activity activity = cordova.getActivity();
			String packageName  = cordova.getActivity().getPackageName();

			String currentAppVersion = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Cache-Control", "no-store,no-cache");
			conn.setRequestProperty("Pragma", "no-cache");
			conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
			// Connect and read each time out after 8000 ms; a timeout is an IOException and
			// answers 1.
			conn.setConnectTimeout(8*1000);
			conn.setReadTimeout(8*1000);
			int responseCode = conn.getResponseCode();
			String responseStream = "";
			// Any status up to 299 is read as a page, including 1xx codes and the -1 that
			// getResponseCode returns for an unreadable answer.
			if(responseCode<=299) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer stringBuffer = new StringBuffer();
				String readLine;
				while ((readLine = reader.readLine()) != null) {
					stringBuffer.append(readLine);
				}
				responseStream = stringBuffer.toString();
				String appStoreVersion = "";
				if(isStoreLocalChina) {
					// Takes the text after the first marker and keeps its characters at index 3
					// through 10, eight characters. A shorter remainder throws and ends in the
					// catch, answering 1.
					appStoreVersion = responseStream.split("versionName")[1].substring(3,11);
				} else {
					// Takes the text after "Current Version", splits it at the class marker, keeps
					// the third piece and cuts it at the next closing tag.
					appStoreVersion = responseStream.split("Current Version")[1].split("htlgb\">")[2].split("</")[0];
				}
				ExLOG.i("In App Update", "appStoreAppVersion = " + appStoreVersion);
				ExLOG.i("In App Update", "currentAppVersion = " + currentAppVersion);
				// Compares strings character by character, not numerically, so "1.10.0" counts as
				// lower than "1.9.0" and gives 0.
				if(appStoreVersion.compareTo(currentAppVersion)<=0) {
					ExLOG.i("In App Update", "No new version available on google app store");
					callbackContext.success(0);
				} else {
					ExLOG.i("In App Update", "New version is available on google app store");
					callbackContext.success(1);
				}
				reader.close();
			} else {
				InputStreamReader errorReader = new InputStreamReader(conn.getErrorStream());
				// Any status above 299 answers 1 without reading the error body.
				callbackContext.success(1);
			}
			conn.disconnect();
		} catch ( IOException | PackageManager.NameNotFoundException le) {
			ExLOG.e("In App Update", "Check isNewerAppStoreVersionAvailableInStore failed. Reason: " + le.getMessage());
			callbackContext.success(1);
			le.printStackTrace();
		} catch (Exception e) {
			ExLOG.e("In App Update", "Check isNewerAppStoreVersionAvailableInStore failed. Reason: " + e.getMessage());
			callbackContext.success(1);
			e.printStackTrace();
		}
	}
	

	private void downloadOberonUpdate(final CordovaArgs args, final CallbackContext callbackContext) throws JSONException
	{
		ExLOG.i("UpdatePlugin:downloadOberonUpdate", "In App Update: Attempting to download Oberon Update");
		final Context context = cordova.getActivity();
		// Each call makes its own pool, and the work runs on a new thread so execute can return at
		// once.
		final ExecutorService threadPool = Executors.newCachedThreadPool();
		final Map<String, Object> result = new HashMap<String, Object>();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					List<Future<Boolean>> updateStatuses = new ArrayList<Future<Boolean>>();

					// Argument 0 is an array of objects, each with a "url" and the
					// "new_properties" text to install for it.
					if (args.getJSONArray(0) != null)
					{
						JSONArray components = args.getJSONArray(0);
						for (int i = 0; i < components.length(); i++)
						{
							final JSONObject jsonObject = components.getJSONObject(i);
							Future<Boolean> future = threadPool.submit(new Callable<Boolean>()
							{
								public Boolean call() throws Exception
								{
									String oberonUrl = jsonObject.getString("url");
									String newProperties = jsonObject.getString("new_properties");
									// The properties file name is the part of the URL after its
									// last "/"; a URL with no "/" keeps the whole string.
									String propertiesFileName = oberonUrl.substring(oberonUrl.lastIndexOf("/") + 1, oberonUrl.length());
									ComponentPackage pkg = new ComponentPackage(context, null, propertiesFileName, oberonUrl);
									return pkg.downloadUpdate(newProperties);
								}
							});
							updateStatuses.add(future);

						}

						threadPool.shutdown();
						// Waits at most five minutes, but the get calls below still block until
						// each task ends.
						threadPool.awaitTermination(5L, TimeUnit.MINUTES);

						boolean finalResponse = true;

						for (Future<Boolean> updateStatus : updateStatuses)
						{
							// The non-short-circuit "&" calls get on every future. The first task
							// that threw stops the loop with an ExecutionException, and an empty
							// array finishes with {"finished": true}.
							finalResponse = finalResponse & updateStatus.get();
						}
						result.put("finished", finalResponse);
                        if(finalResponse)
                        {
                            sendSuccess(callbackContext, result);
                        }
                        else
                        {
                            ExLOG.e("UpdatePlugin:downloadOberonUpdate", "In App Update: The downloadOberonUpdate failed");
                            sendError(callbackContext, result);
                        }
					}
				}
				catch (InterruptedException e) {
					ExLOG.e("UpdatePlugin:downloadOberonUpdate:InterruptedException " + e, e.getMessage());					
					sendError(callbackContext, result);
                }
				catch (ExecutionException e) {
					ExLOG.e("UpdatePlugin:downloadOberonUpdate:ExecutionException " + e, e.getMessage());
					// Every failure answers with an error; only an UpdateException cause adds its
					// message.
					if((e.getCause()).toString().contains("$UpdateException")) {

						// ExecutionException takes its message from the cause's toString, so the
						// text after the first ":" with all whitespace removed is kept; for
						// example "...$UpdateException: No space left" becomes "Nospace".
						String message = (e.getMessage().split(":")[1]).replaceAll("\\s", "");
						result.put("message", message);
					}
					sendError(callbackContext, result);
                }
				catch (JSONException e) {
					ExLOG.e("UpdatePlugin:downloadOberonUpdate:JSONException " + e, e.getMessage());
					sendError(callbackContext, result);
				}

			}
		}).start();
	}

	
	
	/**
	 * Runs on the thread that called execute and blocks it until every check has finished. It
	 * answers through the callbackContext field that execute set.
	 */
	private void checkOberonUpdate(final CordovaArgs args)
	{
		final Context context = cordova.getActivity();
		final ExecutorService threadPool = Executors.newCachedThreadPool();
		try
		{
			List<Future<JSONObject>> componentUpdates = new ArrayList<Future<JSONObject>>();
			
			if (args.getJSONArray(0) != null)
			{
				JSONArray componentsList = args.getJSONArray(0);
				
				for (int i = 0; i < componentsList.length(); i++)
				{
					// Each entry is a properties URL; one result object is made for each, in input
					// order.
					final String url = componentsList.getString(i);

					Future<JSONObject> componentUpdate = threadPool.submit(new Callable<JSONObject>()
					{
						public JSONObject call() throws Exception
						{
							final String propertiesFileName = url.substring(url.lastIndexOf("/") + 1, url.length());
							final ComponentPackage pkg = new ComponentPackage(context, UpdatePlugin.this, propertiesFileName, url);
							boolean isUpdateAvailable = pkg.checkForUpdates();
							ExLOG.d("UpdatePlugin:checkOberonUpdate ", "In App Update: Check for Updates status: " + isUpdateAvailable);
							JSONObject obj = new JSONObject();
							obj.put("update_available", isUpdateAvailable);
							// Properties are turned into a JSON string first, and the package
							// converts that back to its property text format.
							obj.put("new_properties", pkg.convertToPropertyFormat(toJSON(pkg.getRemoteProperties())));
							obj.put("old_properties", pkg.convertToPropertyFormat(toJSON(pkg.getLocalProperties())));
							obj.put("url", pkg.getRemotePropertiesFileName());
							return obj;
						}
					});

					componentUpdates.add(componentUpdate);
				}

				threadPool.shutdown();
				// A task still running after five minutes is still waited for by the get call
				// below.
				threadPool.awaitTermination(5L, TimeUnit.MINUTES);
				JSONArray responseList = new JSONArray();
				for (Future<JSONObject> update : componentUpdates)
				{
					// The first failing check stops the loop, and the error reuses the thread wait
					// message.
					responseList.put(update.get());
				}

				// An empty list answers an empty array; nothing is answered when argument 0 is
				// null.
				callbackContext.success(responseList);
			}
		}
		catch (JSONException e)
		{
			ExLOG.e("UpdatePlugin:checkOberonUpdate:JSONException " + e, "Unable to parse response to JSON. Reason: " + e.getMessage());
			callbackContext.error("Unable to parse response to JSON. Reason: " + e.getMessage());
		}
		catch (InterruptedException e)
		{
			ExLOG.e("UpdatePlugin:checkOberonUpdate:InterruptedException " + e, "Unable to wait for threads to die! Reason: " + e.getMessage());
			callbackContext.error("Unable to wait for threads to die! Reason: " + e.getMessage());
		}
		catch (ExecutionException e)
		{
			ExLOG.e("UpdatePlugin:checkOberonUpdate:ExecutionException " + e, e.getMessage());
			callbackContext.error("Unable to wait for threads to die! Reason: " + e.getMessage());
		}
	}


	
	/**
	 * Entries that cannot be put into the JSON object are logged and left out rather than failing
	 * the conversion; no properties (none installed yet) give an empty object.
	 */
	private String toJSON(Map<String,String> properties)
	{
		JSONObject json = new JSONObject();
		if (properties == null) {
			return json.toString();
		}
		for( Map.Entry<String, String> entry : properties.entrySet())
		{ 
			try {
				json.put(entry.getKey(), entry.getValue());
			}
			catch (JSONException e)	{
				ExLOG.e("UpdatePlugin:toJSON " + e, "Unable to put data into json");
			}
		} 
		return json.toString();
	}

	
	private void copyToDocumentsFolder(final CordovaArgs arguments, final CallbackContext callbackContext)
	{
		final Map<String, Object> resultSetDic = new HashMap<String, Object>(0);
		// The index path is computed on the calling thread, from the TARGET_BASE_PATH that execute
		// just set.
		resultSetDic.put("indexPath", indexPath());
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try
				{
					copyAssets(arguments);
					sendSuccess(callbackContext, resultSetDic);
				}
				catch (Exception e)
				{
					ExLOG.e("UpdatePlugin:copyToDocumentsFolder " + e, "Unable to copy assets");
					// Success and failure both return the same map holding indexPath.
					sendError(callbackContext, resultSetDic);
				}
			}
		});
	}
	

	private void sendSuccess(CallbackContext callbackContext, Map<String, Object> resultSetDic)
	{
		callbackContext.success(new JSONObject(resultSetDic));
	}

	private void sendError(CallbackContext callbackContext, Map<String, Object> resultSetDic) {
		callbackContext.error(new JSONObject(resultSetDic));
	}

	private void upgrade(CallbackContext callbackContext) {
		Activity activity = cordova.getActivity();
		Map<String, Object> result = new HashMap<String, Object>(0);
		//Clean cache data
		ExLOG.d("UpdatePlugin:upgrade ", "cache for the app will be deleted.");
		C4CUtils.clearCacheData(activity);
		// Other components can react to this local broadcast by clearing their disk cache as well.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.sap.cloud4custex.deleteDiskCache"));
		// The page to load is returned as a relative path for the caller to resolve.
		result.put("upgrade_url", "bootstrap/init.html");
		callbackContext.success(new JSONObject(result));
	}

	
	protected void copyAssets(final CordovaArgs args) throws Exception
	{
		final Context context = cordova.getActivity();
		final ExecutorService threadPool = Executors.newCachedThreadPool();
		
		// Extracted content lives in the app-private files directory, under "/www" and the other
		// copied folders.
		String BASE_PATH = context.getFilesDir().getAbsolutePath();
		
		File file = new File(BASE_PATH.concat("/www"));
		
		// The preferences file name is this class's full name followed by "-preferences", so
		// renaming or moving the class drops the stored version and flag.
		SharedPreferences settings = context.getSharedPreferences(UpdatePlugin.class.getName()
					.concat("-preferences"), Context.MODE_PRIVATE);
		boolean forceExtraction = true;
		String previousAppVersion = settings.getString("Cloud4CustEx-version", "");
		String currentAppVersion = getVersionName();
		boolean initialLaunch = settings.getBoolean("Cloud4CustEx-initialLaunch", true);

		// A new app version wipes the extracted www folder and forces extraction of every package;
		// the version is stored once that extraction has completed.
		if (!currentAppVersion.equals(previousAppVersion)) {
			fileUtil.deleteRecursive(file);
		} else {
			forceExtraction = initialLaunch;
			ExLOG.i("UpdatePlugin:copyAssets ", "In App Update: The current version is same as the previous version.");
		}

		// True after a version change has deleted www, on first install, or when www is not a
		// readable directory, since listFiles then returns null; the five bundled folders are
		// copied again.
		if (!file.exists()||file.listFiles()==null) {
			fileUtil.copyFileOrDir(context, "www", BASE_PATH.concat("/"));
			fileUtil.copyFileOrDir(context, "app", BASE_PATH.concat("/"));
			fileUtil.copyFileOrDir(context, "lib-core", BASE_PATH.concat("/"));
			fileUtil.copyFileOrDir(context, "lib-scripting", BASE_PATH.concat("/"));
			fileUtil.copyFileOrDir(context, "lib/platform", BASE_PATH.concat("/"));
		}


		if (args.getJSONArray(0) != null)
		{
			JSONArray array = args.getJSONArray(0);
			final AtomicBoolean failed = new AtomicBoolean();
			for (int i = 0; i < array.length(); i++)
			{
				final String path = array.getString(i);
				// Packages here are built from a local path with no remote URL.
				final ComponentPackage componentPackage = new ComponentPackage(context, UpdatePlugin.this,path,null);
                // When true, the package extracts even if its content is already present.
                componentPackage.setForceExtraction(forceExtraction);

				threadPool.submit(new Runnable()
				{
					public void run()
					{
						try
						{
							componentPackage.copyToDocumentsFolder();
						}
						catch (Exception e)
						{
							// A failing package fails the copy once the other packages are done.
							ExLOG.e("UpdatePlugin:copyAssets " + e, "Unable to copy assets to documents folder");
							failed.set(true);
						}
					}
				});
			}
			
			threadPool.shutdown();
			// Waits at most five minutes; a package still running then is not waited for, and only
			// failures recorded so far are seen.
			threadPool.awaitTermination(5L, TimeUnit.MINUTES);
			if (failed.get()) {
				throw new Exception("Unable to copy assets to documents folder");
			}

			// The flag is cleared and the version stored only after every package is extracted, so
			// an interrupted or failed copy forces extraction again next time.
			if (forceExtraction) {
				// commit writes synchronously, so the flag and version are on disk before the
				// success answer.
				settings.edit().putBoolean("Cloud4CustEx-initialLaunch", false).putString("Cloud4CustEx-version", currentAppVersion).commit();
			}
		}
	}
	
	private boolean isDebuggable()
	{
		boolean debuggable = false;
		try
		{
			String packageName = this.cordova.getActivity().getApplicationContext().getPackageName();
			ApplicationInfo appinfo = this.cordova.getActivity().getPackageManager().getApplicationInfo(packageName, 0);
			if (appinfo != null) {
				debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			ExLOG.e("UpdatePlugin:isDebuggable " + e, e.getMessage());
		}
		
		return debuggable;
	}

	protected String indexPath() {
		// With the trailing "/" of TARGET_BASE_PATH, the result contains "//www"; it is only right
		// after execute has set the field.
		return "file://" + TARGET_BASE_PATH + "/www/index.html";
	}

	/**
	 * Send progress update
	 */
	private void sendProgressUpdate(int progress) {		
		Map<String, Object> resultSetDic = new HashMap<String, Object>(0);
		resultSetDic.put("progress", progress);
	    // The map becomes a JSON object such as {"progress": 25}.
	    PluginResult result = new PluginResult(PluginResult.Status.OK, new JSONObject(resultSetDic));
	    result.setKeepCallback(true);
	    // currentProgressContext starts null and is set only by the getProgress action.
	    this.currentProgressContext.sendPluginResult(result);
	}

	
	private void copyBundleJSFile() throws Exception {

		Context androidContext = cordova.getActivity();
		String fromDirectory;
		String toDirectory;

		toDirectory = this.cordova.getActivity().getFilesDir().getAbsolutePath();

		// Copy the bundled web asset folders into the app's files directory
		fromDirectory = "www/bootstrap";
		fileUtil.copyFileOrDir(androidContext, fromDirectory, toDirectory);
		
		fromDirectory = "www/css";
		fileUtil.copyFileOrDir(androidContext, fromDirectory, toDirectory);

		fromDirectory = "www/img";
		fileUtil.copyFileOrDir(androidContext, fromDirectory, toDirectory);

		fromDirectory = "www/js";
		fileUtil.copyFileOrDir(androidContext, fromDirectory, toDirectory);

		fromDirectory = "www/plugins";
		fileUtil.copyFileOrDir(androidContext, fromDirectory, toDirectory);	

		// Copy index.html into the target base path
		String sourceFile = "www/index.html";
		toDirectory = TARGET_BASE_PATH;
		fileUtil.copyFile(this.cordova.getActivity(), sourceFile, toDirectory, OUT_BUFFER_SIZE);
	}
	
	/**
	 * Synchronized so that packages extracting on parallel threads send their percentages one at a
	 * time.
	 */
	@Override
	public synchronized void onProgressUpdate(long unzippedSizeInBytes)
	{
		// The percentage is measured against the total declared so far, not the final total; for
		// example 50 of 200 bytes gives 25.
		sendProgressUpdate(getPercentage(currentProcessedSize.addAndGet(unzippedSizeInBytes), totalProgress.get()));
	}

	@Override
	public void onTotalSizeUpdate(long size)
	{
		// Sizes add up across packages, so one percentage covers every package being extracted.
		totalProgress.set(totalSizeForExtraction.addAndGet(size));
	}

	private synchronized int getPercentage(float current, long total)
	{
		// Float division then truncation: 50/200*100 = 25.0 gives 25. With a total of 0, NaN casts
		// to 0 and infinity casts to Integer.MAX_VALUE.
		return (int)(current / (float) total * 100L);
	}

	private String getVersionName() {
		String appVersion;
		try {
			Context context = cordova.getActivity();
			appVersion = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0)).versionName;
		}catch (PackageManager.NameNotFoundException e) {
			ExLOG.e("UpdatePlugin:getVersionName " + e, "In App Update: The getVersionName function encountered an exception.");
			// Callers get null when the package is not found.
			appVersion = null;
		}
		return appVersion;
	}

}
