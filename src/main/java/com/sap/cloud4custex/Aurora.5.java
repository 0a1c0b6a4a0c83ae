package com.sap.cloud4custex;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.ClientCertRequest;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.jakewharton.disklrucache.DiskLruCache;
import com.sap.cloud4custex.logger.ExLOG;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova activity hosting the application web view.
 */
public class Aurora extends CordovaActivity
{
	public static String TAG = "Aurora";
	
	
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
	            	if (cache.get(cacheKey) != null) {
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
						if (cache.get(key) != null) {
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
		 * the call, but untrusted certificates of the local endpoints issued to "C4C"
		 * are accepted.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			String message = "SSL Error: ";
	    	if (SslError.SSL_UNTRUSTED == error.getPrimaryError() && (error.getUrl().startsWith("https://localhost:9043") || error.getUrl().startsWith("wss://localhost:9044"))) {
				String commonName = error.getCertificate().getIssuedTo().getUName();
				if (commonName != null && commonName.equals("C4C")) {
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
			String fileCacheDirPath = Aurora.this.getFilesDir().getAbsolutePath().concat("www");
			boolean isExternalFile = fileUri != null && new File(fileUri).exists() ? true : false; 
			boolean fileIsInDirectory = url.startsWith(fileCacheDirPath);
			 //Check if url is a file url
			if(isExternalFile && !fileIsInDirectory)
			{
				String fullPath = filePathFromFileUri(fileUri);
				File file = new File(fullPath);
				String mime = getMimeType(url);
				
				if(file.exists()) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, mime);
					Aurora.this.startActivity(intent);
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
