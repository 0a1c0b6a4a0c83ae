/*
 * Keeps one named web component's files under the app's private "www" folder in step with a
 * bundled zip and a server zip. checkForUpdates compares remote and local properties.
 * downloadUpdate stores new properties, downloads the server zip and verifies its MD5.
 * copyToDocumentsFolder then extracts whichever package applies. The steps share a per-component
 * status string in shared preferences, set to Pending_Download, then Pending_Upgrade, then
 * Upgraded, so calls are expected in that order. Two copying flags in the same preferences mark an
 * extraction that is in progress.
 */
package com.sap.byd.cod.updateplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPackage {

	/**
	 * Values stored under the internal component key: checkForUpdates writes the first,
	 * downloadPackage moves it to the second after a completed download, and copyFromServer moves
	 * it to the third after extraction.
	 */
	private static final String pendingDownload = "Pending_Download";
	private static final String pendingUpgrade = "Pending_Upgrade";
	private static final String upgraded = "Upgraded";

	/**
	 * A single preferences file named after UpdatePlugin is shared by every component instance;
	 * each instance keeps its keys apart by embedding its base name.
	 */
	private final SharedPreferences sharedPreferences;
	private Context context;
	private String baseName;
	private String remoteBaseName;
	/**
	 * Filled by checkForUpdates; getCDNUrl also overwrites it with a fresh fetch.
	 */
	private Map<String, String> remoteProperties;
	private Map<String, String> localProperties;
	private boolean forceExtraction;
	private FileUtil.UnzipProgressCallback unzipProgressCallback;
	private FileUtil fileUtil;
	/**
	 * Selects the download source in downloadPackage: the CDN URL when true, otherwise the
	 * unproxified remote zip URL.
	 */
	private boolean FromCDN = true;

	/**
	 * Messages carried by UpdateException from downloadUpdate, so callers can tell a bad checksum,
	 * a missing checksum and a failed download apart.
	 */
	static final String MD5_MISMATCH = "md5_mismatch";
	static final String MISSING_MD5 = "missing_md5";
	static final String ARTIFACT_NOT_FOUND = "cdn_artifact_not_found";

	public ComponentPackage(Context context, FileUtil.UnzipProgressCallback unzipProgressCallback, String localCompBasename, String remoteCompBasename) {
		this.context = context;
		this.unzipProgressCallback = unzipProgressCallback;
		this.sharedPreferences = context.getSharedPreferences(UpdatePlugin.class.getName().concat("-preferences"), Context.MODE_PRIVATE);
		this.fileUtil = new FileUtil();
		// ".properties" is 11 characters, so "cod.properties" becomes "cod"; a name without the
		// suffix is kept unchanged.
		if(localCompBasename.endsWith(".properties"))
		setBaseName(localCompBasename.substring(0, localCompBasename.length() - 11));
		else
		setBaseName(localCompBasename);

		// The remote base name stays null when none is given, so the remote URL getters need a
		// non-empty value here.
		if(!TextUtils.isEmpty(remoteCompBasename)){
			if(remoteCompBasename.endsWith(".properties"))
				setRemoteBaseName(remoteCompBasename.substring(0, remoteCompBasename.length() - 11));
			else
				setRemoteBaseName(remoteCompBasename);
		}
		// Built after the base name is set because both flag keys embed it, keeping each
		// component's copying state separate.
		KEY_COPY_FROM_BUNDLE = String.format("Cloud4CustEx-%s-copyingFromBundle", getBaseName());
		KEY_COPY_FROM_SERVER = String.format("Cloud4CustEx-%s-copyingFromServer", getBaseName());
	}

	public boolean isCopyingFromBundle() {
		// A flag that has never been written reads as false, so a first run does not try to resume
		// a copy.
		if (sharedPreferences.contains(KEY_COPY_FROM_BUNDLE)) {
			return sharedPreferences.getBoolean(KEY_COPY_FROM_BUNDLE, false);
		}
		ExLOG.i("ComponentPackage:isCopyingFromBundle  ","In App Update: The isCopyingFromBundle function returns false as sharedpreference does not contain KEY_COPY_FROM_BUNDLE.");
		return false;

	}

	public void setCopyingFromBundle(boolean value) {
		// commit writes synchronously, so the flag is stored before extraction begins and an
		// interrupted extraction can be detected on the next call.
		sharedPreferences.edit().putBoolean(KEY_COPY_FROM_BUNDLE, value).commit();
	}

	private File getLocalWWW(String home) {
		return new File(home.concat("www"));
	}

	private String KEY_COPY_FROM_BUNDLE;

	public boolean isCopyingFromServer() {
		if (sharedPreferences.contains(KEY_COPY_FROM_SERVER)) {
			return sharedPreferences.getBoolean(KEY_COPY_FROM_SERVER, false);
		}
		ExLOG.i("ComponentPackage:isCopyingFromServer ","In App Update: The isCopyingFromServer function returns false as sharedpreference does not contain KEY_COPY_FROM_SERVER.");
		return false;

	}

	private String getVersionName() {
		// Returns null if the app's own package cannot be found; that null is then passed into
		// VersionUtils.Version by the version checks.
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ExLOG.e("ComponentPackage:getVersionName "+e,"In App Update: The getVersionName function returns null as it could not find the package name.");
			versionName = null;
		}

		return versionName;
	}

	public void setCopyingFromServer(boolean value) {
		sharedPreferences.edit().putBoolean(KEY_COPY_FROM_SERVER, value).commit();
	}

	private String KEY_COPY_FROM_SERVER;

	/**
	 * With base name "cod", these getters give "cod.zip", "cod.server.zip", "cod.properties" and
	 * "cod.server.properties"; the server variants hold a download until it is extracted.
	 */
	public String getZipFileName() {
		return getBaseName().concat(".zip");
	}

	public String getServerZipFileName() {
		return getBaseName().concat(".server.zip");
	}

	/**
	 * The remote names start from the remote base name, which is a proxied path that unProxify
	 * turns into an https URL.
	 */
	public String getRemoteZipURL() {
		return getRemoteBaseName().concat(".zip");
	}

	public String getPropertiesFileName() {
		return getBaseName().concat(".properties");
	}

	public String getServerPropertiesFileName() {
		return getBaseName().concat(".server.properties");
	}

	public String getRemotePropertiesFileName() {
		return getRemoteBaseName().concat(".properties");
	}

	public String getBaseName() {
		return baseName;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public String getRemoteBaseName() {
		return remoteBaseName;
	}

	public void setRemoteBaseName(String remoteBaseName) {
		this.remoteBaseName = remoteBaseName;
	}

	public Map<String, String> getRemoteProperties() {
		return remoteProperties;
	}

	public Map<String, String> getLocalProperties() {
		return localProperties;
	}

	/**
	 * One status entry per component, for example "Cloud4CustEx-InternalComponent-cod".
	 */
	private String getInternalComponentKey() {
		return "Cloud4CustEx-InternalComponent-".concat(this.baseName);
	}

	public boolean copyToDocumentsFolder() throws Exception {
		// Returns false only when neither the bundle nor the server package is applied.
		boolean areWwwFileUpToDate = true;
		String home = context.getFilesDir().getAbsolutePath();
		// The copying flags stay set while an extraction runs, so an interrupted one is resumed
		if (isCopyingFromBundle()) {
			copyFromBundle(home);
			setCopyingFromBundle(false);
		} else if (isCopyingFromServer()) {
			copyFromServer(home);
			setCopyingFromServer(false);
		} else {
			// The bundled package is checked first and wins over a downloaded one; forced
			// extraction skips the version comparison.
			if (checkBundleVersion(home) || isForceExtraction()) {
				setCopyingFromBundle(true);
				copyFromBundle(home);
				setCopyingFromBundle(false);
			} else {
				if (checkServerVersion(home)) {
					setCopyingFromServer(true);
					copyFromServer(home);
					setCopyingFromServer(false);
				} else {
					// Nothing is applied, so leftover server properties and zip are deleted and
					// the next update cycle starts without stale files.
					File serverProperties = new File(home.concat("/www/").concat(getServerPropertiesFileName()));
					serverProperties.delete();
					File serverPackage = new File(home.concat("/www/").concat(getServerZipFileName()));
					serverPackage.delete();
					areWwwFileUpToDate = false;
				}
			}
		}
		return areWwwFileUpToDate;
	}

	public boolean checkBundleVersion(String home) {
		// Stays true when the www folder is missing, or when either properties file cannot be
		// read, so a fresh install or a damaged state always extracts the bundle.
		boolean needsUpdate = true;
		if (new File(home.concat("/www/")).exists()) {
			if(sharedPreferences.contains(getInternalComponentKey())){
				String status = sharedPreferences.getString(getInternalComponentKey(), null);
				// Once a server package is downloaded or installed, the bundle is not compared, so
				// the older bundled files cannot overwrite it.
				if(status.equals(pendingUpgrade) || status.equals(upgraded)){
					ExLOG.d("componentpackage:checkBundleVersion","In App Update: Not checking for Bundle Version as status is:"+status);
					return false;
				}
			}
			Map<String, String> localProperties = fetchLocalProperties();
			Map<String, String> bundleProperties = null;
			try {
				// The bundled properties come from the app assets at "www/<base>.properties"; a
				// read failure leaves the map null, which keeps needsUpdate true.
				bundleProperties = readToMap(context.getAssets().open("www/".concat(getPropertiesFileName())));

			} catch (Exception e) {
				ExLOG.e("ComponentPackage:checkBundleVersion " + e, "read md5 error");
			}
			
			if (localProperties != null && bundleProperties != null) {
				VersionUtils.Version currentAppVersion = new VersionUtils.Version(getVersionName());
				String propertyIdentifier = getBaseName();
				needsUpdate = VersionUtils.CompareVersion(bundleProperties, localProperties, currentAppVersion, propertyIdentifier);
				ExLOG.d("ComponentPackage:checkBundleVersion ","needed update: "+needsUpdate);

				if (!needsUpdate) {
					ExLOG.i("componentpackage:checkBundleVersion","In App Update: The checkBundleVersion function returns false after comparing the versions.");
				}
			}
		}
		return needsUpdate;
	}

	private Map<String, String> readToMap(InputStream is) {
		// Parses properties text. Blank lines, lines starting with "#" and lines without "=" are
		// skipped. Each line splits at its first "=", so "a=b=c" gives key "a" and value "b=c".
		// Keys and values are not trimmed, and a repeated key keeps its last value. On a read
		// error the entries parsed so far are returned.
		Map<String, String> map = new HashMap<>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line = null;

			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					if (line.contains("=")) {
						String[] keyValue = line.split("=", 2);
						map.put(keyValue[0], keyValue[1]);
					}
				}
			}
		} catch (FileNotFoundException e) {
			ExLOG.e("ComponentPackage:readToMap:FileNotFoundException " + e, "Unable to find the file");

		} catch (IOException e) {

			ExLOG.e("ComponentPackage:readToMap:IOException " + e, "Unable to read the file");

		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return map;
	}

	private Map<String, String> readToMap(String fileName) {
		// Returns null when the file does not exist, so callers can tell a missing file from an
		// empty one.
		Map<String, String> map = null;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				map = readToMap(new FileInputStream(file));
			}
		} catch (FileNotFoundException e) {
			ExLOG.e("componentpackage:map", e.getMessage());
			map = null;
		}
		return map;
	}

	/**
	 * Decides whether the downloaded server package should be extracted.
	 */
	private boolean checkServerVersion(String home) {
		// With a status present, only Pending_Upgrade, meaning a completed download, allows
		// extraction; Pending_Download and Upgraded both return false.
		if (sharedPreferences.contains(getInternalComponentKey())) {
			String status = sharedPreferences.getString(getInternalComponentKey(), null);
			if (status.equals(pendingUpgrade)) {
				return true;
			}
			ExLOG.i("ComponentPackage:checkServerVersion ","In App Update: The checkServerVersion function returns false as it is not a pending upgrade.");
			return false;
		}
		// Without a www folder there is nothing to compare against, so the server package is
		// extracted.
		if (!new File(home.concat("/www/")).exists()) {
			return true;
		} else {
			boolean needsUpdate = true;
			Map<String, String> localProperties = fetchLocalProperties();
			Map<String, String> serverProperties = fetchServerProperties();
			if ((localProperties != null && serverProperties != null)) {
				VersionUtils.Version currentAppVersion = new VersionUtils.Version(getVersionName());
				String propertyIdentifier = getBaseName();
				needsUpdate = VersionUtils.CompareVersion(serverProperties, localProperties, currentAppVersion, propertyIdentifier);
				if (!needsUpdate) {
					ExLOG.i("ComponentPackage:checkServerVersion ","In App Update: The checkServerVersion function returns false after comparing local & server properties");
				}
			} else {
				// If only the local properties are missing, needsUpdate stays true; if the server
				// properties are missing, there is no downloaded package to apply.
				if (serverProperties == null) {
					needsUpdate = false;
					ExLOG.i("ComponentPackage:checkServerVersion ","In App Update: The checkServerVersion function returns false as serverProperties is null");
				}

			}
			return needsUpdate;
		}
	}

	/**
	 * Component name that also selects the category segment of the URL built in getCDNUrl.
	 */
	static final String COD = "cod";
	static final String TAG = "[InAppUpdate:";
	

	private Map<String, String> fetchLocalProperties() {
		return readToMap(context.getFilesDir().getAbsolutePath().concat("/www/").concat(getPropertiesFileName()));
	}

	private Map<String, String> fetchServerProperties() {
		return readToMap(context.getFilesDir().getAbsolutePath().concat("/www/").concat(getServerPropertiesFileName()));
	}

	private void copyFromServer(String home) throws IOException {
		String www = home.concat("/www/");
		ExLOG.d("ComponentPackage:copyFromServer ","extracting server zip file: " + www.concat(getServerZipFileName()));
		// The server zip is unpacked over the existing www folder, and the zip is then removed.
		fileUtil.unzip(new File(www.concat(getServerZipFileName())), www, unzipProgressCallback);
		FileUtil.deleteFile(www.concat(getServerZipFileName()));
		File from = new File(www.concat(getServerPropertiesFileName()));
		File to = new File(www.concat(getPropertiesFileName()));
		// Replaces the local properties with the server ones, so later comparisons see the version
		// just installed; the result of renameTo is not checked.
		from.renameTo(to);
		FileUtil.deleteFile(from);
		// Marks the component Upgraded only when it came from Pending_Upgrade, which makes
		// checkBundleVersion skip the bundle afterwards.
		if (sharedPreferences.contains(getInternalComponentKey())) {
			if (sharedPreferences.getString(getInternalComponentKey(), null).equals(pendingUpgrade)) {
				sharedPreferences.edit().putString(getInternalComponentKey(), upgraded).commit();
			}
		}
	}

	private void copyFromBundle(String home) throws Exception {
		long init = System.currentTimeMillis();
		// This relative path joined to home with "/" names the same file as the unzipped one,
		// "<home>/www/<base>.zip", so the bundle zip is deleted after extraction.
		File from = new File("www/".concat(getZipFileName()));
		// Expects the bundle zip to already sit inside the www folder; this method only extracts
		// it.
		fileUtil.unzip(new File(home.concat("/www/").concat(getZipFileName())), home.concat("/www/"), unzipProgressCallback);
		FileUtil.deleteFile(home.concat("/").concat(from.toString()));
		long finish = System.currentTimeMillis();
		long timeElapsed = finish - init;
	}

	public boolean checkForUpdates() {
		// Returns true when CompareVersion finds the remote properties newer. The remote map is
		// empty after any fetch failure, and the local map is null when no local properties file
		// exists; both are passed to CompareVersion as they are.
		boolean result = false;
		remoteProperties = fetchRemoteProperties();
		localProperties = fetchLocalProperties();
		//Clear any old status from previous update
		sharedPreferences.edit().remove(getInternalComponentKey()).commit();

		final VersionUtils.Version currentAppVersion = new VersionUtils.Version(getVersionName());
		final String propertyIdentifier = getBaseName();
		if(VersionUtils.CompareVersion(remoteProperties, localProperties, currentAppVersion, propertyIdentifier))
			result = true;
		else {
			ExLOG.i("ComponentPackage:checkForUpdates ","In App Update: The checkForUpdates function returns false as remoteTimestamp is same as localTimestamp.");
			ExLOG.d(TAG+"ComponentPackage:checkForUpdates]", "Timestamps matched, No Update Required");
		}
		if (result) {
			// Pending_Download is the starting state that downloadPackage requires before it
			// advances the status.
			sharedPreferences.edit().putString(getInternalComponentKey(), pendingDownload).commit();
		}
		return result;
	}

	private Map<String, String> fetchRemoteProperties() {
		// Any failure is logged and leaves this map empty, never null. That includes a non-200
		// response, which is raised as an exception on purpose so it reaches the same catch.
		Map<String, String> remoteProperties = new HashMap<String, String>();
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			connection = (HttpsURLConnection) new URL(unProxify(getRemotePropertiesFileName())).openConnection();
			connection.addRequestProperty("Cache-Control", "no-cache");

			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				throw new Exception(connection.getResponseMessage());
			}

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					// Comment lines are dropped here because convertStringKeyValueToMap does not
					// filter them.
					builder.append(line + "\r\n");
				}
			}
			remoteProperties = convertStringKeyValueToMap(builder.toString());
			reader.close();
		} catch (Exception e) {
			ExLOG.d("ComponentPackage:fetchRemoteProperties " + e, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					ExLOG.e("ComponentPackage:fetchRemoteProperties:IOException " + e, "Unable to close reader");

				}
			}
		}
		return remoteProperties;
	}

	private Map<String, String> convertStringKeyValueToMap(String properties) {
		Map<String, String> props = new HashMap<String, String>();
		// StringTokenizer treats "\r" and "\n" as separate delimiters, so CRLF, LF and empty lines
		// all work; for example "version=2\r\nMD5=ab" gives {version=2, MD5=ab}.
		StringTokenizer tokenizer = new StringTokenizer(properties, "\r\n");
		while (tokenizer.hasMoreElements()) {
			String keyValue = (String) tokenizer.nextElement();
			if (keyValue.contains("=")) {
				String[] keyValueSplit = keyValue.split("=", 2);
				props.put(keyValueSplit[0], keyValueSplit[1]);
			}
		}
		return props;
	}

	// Builds a direct https URL from the part after the last "https/" segment of a proxied path
	private String unProxify(String url) {
		int https = url.lastIndexOf("https/");
		return "https://".concat(url.substring(https + 6, url.length()));
	}

	public boolean isForceExtraction() {
		return forceExtraction;
	}

	public void setForceExtraction(boolean forceExtraction) {
		this.forceExtraction = forceExtraction;
	}

	public boolean downloadUpdate(String newProperties) throws Exception {
		// The properties are written before any checks, so they stay on disk even when the
		// download fails; the last branch of copyToDocumentsFolder later deletes them.
		writeServerProperties(newProperties, getServerPropertiesFileName());
		Map<String, String> mapNewProperties = convertStringKeyValueToMap(newProperties);
		// Never returns false: it returns true or throws UpdateException with one of the three
		// message constants.
		if (mapNewProperties.containsKey("MD5")) {
			String MD5 = mapNewProperties.get("MD5");
			if (downloadPackage()) {
				String home = context.getFilesDir().getAbsolutePath();
				File serverPackage = new File(home.concat("/www/").concat(getServerZipFileName()));
				ExLOG.d(TAG+"ComponentPackage:downloadUpdate]", "MD5 : " + MD5 + ", check for Artifact : " + getBaseName());
				if (FileUtil.checkMD5(MD5, serverPackage)) {
					return true;
				} else {
					ExLOG.e(TAG+"ComponentPackage:downloadUpdate]", "MD5 mismatch for : " + getBaseName());
					ExLOG.e("ComponentPackage:downloadUpdate ","In App Update: The downloadUpdate function returns false as it fails MD5 mismatch.");
					// The zip that fails the check is deleted, so checkServerVersion cannot
					// extract it.
					serverPackage.delete();
					throw new UpdateException(MD5_MISMATCH);
				}
			} else {
				// Building the URL for this log fetches the remote properties again.
				ExLOG.e(TAG+"ComponentPackage:downloadUpdate]", getBaseName() + ".zip download failed, check if it exists, CDN URL : " + getCDNUrl());
				throw new UpdateException(ARTIFACT_NOT_FOUND);
			}
		} else {
			ExLOG.e(TAG+"ComponentPackage:downloadUpdate]", "mapNewProperties does not contains MD5 key for : " + getBaseName());
			ExLOG.e("ComponentPackage:downloadUpdate ","In App Update: The downloadUpdate function returns false as mapNewProperties does not contains MD5 key for : " + getBaseName());
			throw new UpdateException(MISSING_MD5);
		}
	}

	private void writeServerProperties(String newProperties, String propertiesFileName) {
		// Overwrites the server properties file in the existing www folder. Write errors are only
		// logged, so downloadUpdate continues without the file.
		String home = context.getFilesDir().getAbsolutePath();
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(home.concat("/www/").concat(propertiesFileName));
			fileWriter.write(newProperties);
		} catch (IOException err) {
			ExLOG.d("componentpackage:writeServerProperties", err.getMessage());
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					ExLOG.e("componentpackage:writeServerProperties", "Unable to close filewriter" + e);
				}
			}
		}
	}

	private String getCDNUrl() {
		// Fetches the remote properties again and stores them in the field. The URL is built from
		// their "version.cachebuster" value and the base name. The category segment is "cod" only
		// for the component named by COD, and the default otherwise.
		String uri = null;
		String uiCategory = "oberon";
		remoteProperties = fetchRemoteProperties();
		String version = remoteProperties.get("version");
		String timestamp = remoteProperties.get("timestamp");
		String cb = remoteProperties.get("version.cachebuster");
		String compName = getBaseName();
		if (compName.equals(COD)) {
			uiCategory = COD;
		}
		uri = "https://static.example/resourcesvc/" + cb + "/SAP_UI/HTML5/aurora/" + uiCategory + "/" + compName + ".zip";
		return uri;
	}

	public String convertToPropertyFormat(String json) {
		// Turns each top-level JSON key into "key=value" plus CRLF, for example {"MD5":"ab"}
		// becomes "MD5=ab\r\n", the format convertStringKeyValueToMap reads. Unparsable JSON
		// yields an empty string, and nested values appear as their JSON text.
		StringBuilder builder = new StringBuilder();
		try {
			JSONObject jsonObject = new JSONObject(json);
			Iterator<String> iter = jsonObject.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				Object value = jsonObject.get(key);
				builder.append(key + "=" + value + "\r\n");
			}
		} catch (JSONException ex) {
			ExLOG.e("componentpackage:convertToPropertyFormat", ex.getMessage());
		}
		return builder.toString();
	}

	private boolean downloadPackage() {
		// Returns true only after the whole response body is copied into the server zip file.
		String home = context.getFilesDir().getAbsolutePath();
		try {
			BufferedInputStream bis = null;
			BufferedOutputStream baos = null;
			URL uri;
			if (FromCDN)
				uri = new URL(getCDNUrl());

			else {
				uri = new URL(unProxify(getRemoteZipURL()));

			}
			ExLOG.d(TAG+"ComponentPackage:downloadPackage]", "CDN Artifact URI  " + uri.toString());
			ExLOG.d("ComponentPackage:downloadPackage ","[InAppUpdate:ComponentPackage:downloadPackage] -- CDN Artifact URI : " + uri.toString());

			try {
				HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
				// The output file is created before the response code is read, so a non-200
				// response leaves an empty server zip behind while returning false.
				baos = new BufferedOutputStream(new FileOutputStream(home.concat("/www/").concat(getServerZipFileName())));
				int httpresponse = urlConnection.getResponseCode();
				// The finally block below also runs on the early return false, so both streams are
				// closed on every path.
				if (httpresponse == HttpsURLConnection.HTTP_OK) {
					bis = new BufferedInputStream(urlConnection.getInputStream());
					byte[] buffer = new byte[8092];
					int byteCount;
					while ((byteCount = bis.read(buffer)) != -1) {
						baos.write(buffer, 0, byteCount);
					}
					// Moves the status from Pending_Download to Pending_Upgrade only when
					// checkForUpdates has created a status, so that checkServerVersion allows
					// extraction.
					if (sharedPreferences.contains(getInternalComponentKey())) {
						sharedPreferences.edit().putString(getInternalComponentKey(), pendingUpgrade).commit();
					}
				} else {
					return false;
				}

			} catch (IOException e) {
				ExLOG.e(TAG+"ComponentPackage:downloadPackage]", "IO Exception : " + e.getMessage());
				ExLOG.e("ComponentPackage:downloadPackage:IOException " + e, e.getMessage());
				return false;
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						ExLOG.e(TAG+"ComponentPackage:downloadPackage]", "BIS Close IO Exception : " + e.getMessage());
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						ExLOG.e(TAG+"ComponentPackage:downloadPackage]", "BAOS Close IO Exception : " + e.getMessage());
					}
				}
			}
		} catch (MalformedURLException e) {
			ExLOG.e(TAG+"ComponentPackage:downloadPackage]", "Malformed URL Exception : " + e.getMessage());
			ExLOG.e("ComponentPackage:downloadPackage:MalformedURLException " + e, e.getMessage());
			return false;
		}
		return true;
	}

    /**
     * A non-static inner class, so each instance belongs to a ComponentPackage; its message is one
     * of the three failure constants.
     */
    public class UpdateException extends Exception {

        public UpdateException(String message){
			super(message);
		}

    }
}
