/*
 * Runs an embedded HTTP server that serves files from one or more local root folders and forwards
 * absolute or /proxy/-prefixed requests to a remote backend. Each request enters at serveRequest,
 * which rebuilds the URI with its query, turns a /proxy/scheme/ path into an absolute URL and
 * learns the backend origin from the first such URL. respond then wraps defaultRespond with CORS
 * handling. defaultRespond either opens a cache file in a viewer, proxies the call, serves a local
 * file with range and ETag support, or first fetches a missing file from the backend into the
 * local www folder. Proxied calls share one process-wide CookieManager, optional certificate
 * pinning and a rewrite of backend redirects back through this server. Access is gated by a random
 * per-instance token that the index page carries as a query parameter and other pages carry in
 * their Referer.
 */
package com.sap.cloud4custex.embeddedserver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.sap.cloud4custex.Aurora;
import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.security.CertPinning.SSLPinning;
import com.sap.cloud4custex.security.CertPinning.SSLPinningSettingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

public class NanoWebServer extends NanoHTTPD implements HttpServerHandler {

    /**
     * Candidate index file names, in the order findIndexFileInDirectory tries them.
     */
    public static final List<String> INDEX_FILE_NAMES = new ArrayList<String>() {{
        add("index.html");
        add("index.htm");
    }};
    public static final String ACCESS_CONTROL_ALLOW_HEADER_PROPERTY_NAME = "AccessControlAllowHeader";
    /**
     * Connect timeout in milliseconds, used when the request carries no usable client timeout
     * header.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 	10000;
    /**
     * Read timeout used without a client timeout; HttpURLConnection treats 0 as no limit.
     */
    private static final int DEFAULT_READ_TIMEOUT = 0;
    /**
     * Preflight cache lifetime in seconds: 42 * 60 * 60 = 151200, sent as Access-Control-Max-Age.
     */
    private static final int MAX_AGE = 42 * 60 * 60;
    private static final String ALLOWED_METHODS = "GET, POST, PUT, DELETE, OPTIONS, HEAD";
    static final String DEFAULT_ALLOWED_HEADERS = "origin,accept,content-type";

    /**
     * Created in init and installed as the JVM-wide default CookieHandler, so every
     * HttpURLConnection in the process shares its cookies.
     */
    private CookieManager cookieManager;

    private String proxiedServer;
    /**
     * Headers never copied in either direction. Outgoing request keys are matched exactly against
     * these lowercase names, and backend response keys are lowercased before the match.
     */
    private String[] bannedHeaders = {"content-length", "referer", "host", "accept-encoding", "cookie", "set-cookie"};
    private final List<String> bannedHeaderList = Arrays.asList(bannedHeaders);

    static {
        mimeTypes();
    }

    /**
     * Roots are tried in list order; the first one that can serve a path wins.
     */
    protected List<File> rootDirs;
    private final boolean quiet;
    /**
     * When non-null, this value becomes Access-Control-Allow-Origin on every response, and OPTIONS
     * requests are answered directly.
     */
    private final String cors;

    /**
     * @param host    The host name of the server
     * @param port    The port of the server
     * @param wwwRoot The wwwRoot
     * @param quiet   Quiet mode
     */
    public NanoWebServer(Context context, String host, int port, File wwwRoot, boolean quiet) {
        // Single-root form with CORS disabled.
        this(context, host, port, Collections.singletonList(wwwRoot), quiet, null);
    }

    /**
     * @param host     The host name of the server.
     * @param port     The port of the server.
     * @param wwwRoots The wwwRoots.
     * @param quiet    Quiet mode.
     * @param cors     CORS header.
     */
    public NanoWebServer(Context context, String host, int port, List<File> wwwRoots, boolean quiet, String cors) {
        super(host, port);
        this.context = context;
        this.quiet = quiet;
        this.cors = cors;
        // Copied into a new list, so later changes to the caller's list do not affect which roots
        // are searched.
        this.rootDirs = new ArrayList<>(wwwRoots);
        // A fresh random token per instance. verifyEmbeddedServerToken compares request tokens
        // against it.
        this.token = UUID.randomUUID().toString();
        // Must run last, after context is set, because init installs this instance as the handler.
        init();
    }

    /**
     * Absolute http(s) URIs are accepted at once and left for the proxy path to handle. A local
     * path is accepted only if it resolves to an existing file or folder inside homeDir.
     */
    private boolean canServeUri(String uri, File homeDir) {
        boolean canServeUri = false;
        if (uri.startsWith("http") || uri.startsWith("https")) {
            canServeUri = true;
        } else {
            String relUri = "";
            // Drops the query so "/a.js?v=2" checks the file "/a.js".
            if (uri.indexOf("?") >= 0) {
                relUri = uri.substring(0, uri.indexOf("?"));
            } else {
                relUri = uri;
            }
            try {
                // Percent-escapes are decoded, for example "%20" to a space. If decoding fails,
                // the raw path is kept.
                relUri = URLDecoder.decode(relUri, StandardCharsets.UTF_8.name());
            } catch (Exception e) {
            }
            File f = null;
            // A URI that already begins with the root's absolute path is used as is, so the root
            // is not prefixed twice.
            if (!uri.startsWith(homeDir.getAbsolutePath())) {
                f = new File(homeDir, relUri);
            } else {
                f = new File(relUri);
            }
            // The containment check runs on canonical paths, so "/css/../../x" is rejected even
            // though it is built under homeDir.
            canServeUri = isWithinDirectory(f, homeDir) && f.exists();
        }
        return canServeUri;
    }

    // URL-encodes everything between "/"-characters with UTF-8. Encodes spaces as '%20' instead of '+'.
    private String encodeUri(String uri) {
        String newUri = "";
        StringTokenizer st = new StringTokenizer(uri, "/ ", true);
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            if (tok.equals("/"))
                newUri += "/";
            else if (tok.equals(" "))
                newUri += "%20";
            else {
                try {
                    newUri += URLEncoder.encode(tok, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                }
            }
        }
        return newUri;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparison. The separator suffix
     * stops "/data/www2" from matching a base of "/data/www". Any IOException counts as outside.
     */
    private static boolean isWithinDirectory(File file, File baseDir) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first listed name that exists as a regular file in the folder, or null when none
     * does.
     */
    private String findIndexFileInDirectory(File directory) {
        for (String fileName : INDEX_FILE_NAMES) {
            File indexCandidate = new File(directory, fileName);
            if (indexCandidate.isFile()) {
                return fileName;
            }
        }
        return null;
    }

    /**
     * Sends an HTTP Forbidden (403) response.
     *
     */
    protected Response getForbiddenResponse(String s) {
        return newFixedLengthResponse(Response.Status.FORBIDDEN, NanoHTTPD.MIME_PLAINTEXT, "FORBIDDEN: " + s);
    }

    /**
     * Sends an HTTP Internal Error (500) response.
     *
     */
    protected Response getInternalErrorResponse(String s) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "INTERNAL ERROR: " + s);
    }

    /**
     * Sends an HTTP Not Found (404) response.
     */
    protected Response getNotFoundResponse() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Error 404, file not found.");
    }

    /**
     * Creates the download guard queue, so it must run before any request can reach
     * downloadFromServer.
     */
    public void init() {
        ExLOG.d(FILENAME, "Nanoserver initialize start");
        downloadingURIs = new ConcurrentLinkedQueue();
        cookieManager = new CookieManager();
        // Replaces the process-wide default cookie handler, so cookies from every backend call are
        // stored in and sent from cookieManager.
        java.net.CookieHandler.setDefault(cookieManager);
        // Turns off redirect following for all new HttpURLConnections in the process, so backend
        // Location headers reach passHeaderFieldsToResponse.
        HttpURLConnection.setFollowRedirects(false);
        // Registers this instance as the default handler, which routes requests into serveRequest.
        this.setDefaultHandler(this);
        ExLOG.d(FILENAME, "Nanoserver initialize end");
    }

    /**
     * Create Custom Header - Accept-Ranges
     *
     * @param status:   Status
     * @param mimeType: mimeType
     * @param message:  message
     * @return Changed Response
     */
    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, String message) {
        // Hides NanoHTTPD's three-argument factory. Every unqualified string response built in
        // this class therefore advertises byte-range support.
        Response response = NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    /**
     * Adds CORS headers to every result when cors is set, including error responses from
     * defaultRespond.
     */
    private Response respond(Map<String, String> headers, IHTTPSession session, String uri) {
        Response response = null;

        // A CORS preflight gets an empty 200 without touching files or the backend. It is built
        // with NanoHTTPD's factory, so it carries no Accept-Ranges header.
        if (this.cors != null && Method.OPTIONS.equals(session.getMethod())) {
            response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, null);
        } else {
            response = defaultRespond(headers, session, uri);
        }

        if (this.cors != null) {
            response = this.addCORSHeaders(headers, response, this.cors);
        }

        return response;
    }

    /**
     * Opens an existing local file in whatever activity handles its MIME type. If no viewer exists
     * or the file is outside the provider's paths, the failure is only logged.
     */
    private boolean serveRequestedURL(String url) {
        Uri path = Uri.parse(url);
        File file = new File(path.getPath());
        String type = getMimeType(url);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // a content URI the viewer may read: a file URI would expose the path and throw
                intent.setDataAndType(FileProvider.getUriForFile(context, Aurora.PROVIDER_AUTHORITY, file), type);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (IllegalArgumentException | ActivityNotFoundException e) {
                ExLOG.e(FILENAME, "Unable to open the file " + file, e);
            }
        }

        // The result is true whether or not a viewer was opened.
        return true;
    }

    /**
     * Takes the extension from the URL and maps it through Android's MimeTypeMap. Returns null
     * when there is no extension or the type is unknown.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
    /**
     * Picks how a request is answered, in this order: cache file handed to a viewer, rejection of
     * "../", local file from a root, fetch of a missing file from the backend, directory redirect,
     * then proxy or file response. Unservable paths end as 404.
     */
    private Response defaultRespond(Map<String, String> headers, IHTTPSession session, String uri) {
        if (uri.contains(" ")) {
            uri = uri.replaceAll(" ", "%20");
        }

        // Rewrites every "odata-sso" occurrence to "odata" before any lookup or proxying.
        if (uri.contains("odata-sso")) {
            uri = uri.replaceAll("odata-sso", "odata");
        }
        String normalizedUri = uri.trim().replace(File.separatorChar, '/');
        // Paths inside the app's external cache folder are opened on the device rather than
        // returned over HTTP. The client only receives a plain "ok :)".
        if (normalizedUri.startsWith(context.getExternalCacheDir().getAbsolutePath())) {
            serveRequestedURL("file://" + normalizedUri);
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "ok :)");
        }


        // Prohibit getting out of current directory
        if (normalizedUri.contains("../")) {
            return getForbiddenResponse("Won't serve ../ for security reasons.");
        }

        // Document paths are sent to the backend by making them absolute. canServeUri then accepts
        // them at once and they take the proxy branch below.
        if (normalizedUri.startsWith("/sap/ap/ds/wd/doc") && !TextUtils.isEmpty(proxiedServer)) {
            uri = proxiedServer + normalizedUri;
            normalizedUri = uri;
        }

        boolean canServeUri = false;
        File homeDir = null;
        // Stops at the first root that can serve the path, so homeDir afterwards is the root that
        // succeeded.
        for (int i = 0; !canServeUri && i < rootDirs.size(); i++) {
            homeDir = rootDirs.get(i);
            canServeUri = canServeUri(normalizedUri, homeDir);
            if(!canServeUri){
                // Retries with a fixed folder segment replaced by "base". The replaced path stays
                // in normalizedUri for the rest of the method.
                if(normalizedUri.contains("sap_bluecrystal")){
                    normalizedUri = normalizedUri.replace("sap_bluecrystal", "base");
                    canServeUri = canServeUri(normalizedUri, homeDir);
                }
                if(!canServeUri) {
                    // Falls back to fetching the original uri from the backend into the local www
                    // folder. It can run once for each root that failed.
                    canServeUri = downloadFromServer(uri);
                }
            }
        }
        if (!canServeUri) {
            return getNotFoundResponse();
        }

        // Browsers get confused without '/' after the
        // directory, send a redirect.
        String relUri = "";
        // Rebuilds the decoded, query-free file path, mirroring canServeUri, so f is the same file
        // that was just checked.
        if (normalizedUri.indexOf("?") >= 0) {
            relUri = normalizedUri.substring(0, normalizedUri.indexOf("?"));
        } else {
            relUri = normalizedUri;
        }
        try {
            relUri = URLDecoder.decode(relUri, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
        }
        File f = null;
        // Unlike canServeUri, this test is made on the decoded path.
        if (relUri.startsWith(homeDir.getAbsolutePath())) {
            f = new File(relUri);
        } else {
            f = new File(homeDir, relUri);
        }
        // A folder requested without a trailing slash is redirected to the same path plus "/", so
        // relative links inside it resolve against the folder.
        if (f.isDirectory() && !normalizedUri.endsWith("/")) {
            normalizedUri += "/";
            Response res = newFixedLengthResponse(Response.Status.REDIRECT, NanoHTTPD.MIME_HTML, "<html><body>Redirected: <a href=\"" + normalizedUri + "\">" + normalizedUri + "</a></body></html>");
            res.addHeader("Location", normalizedUri);
            return res;
        }
        Response response = null;
        // Absolute URLs are proxied with uri, which keeps the original spacing escapes and only
        // carries the backend prefix when the document branch above set it.
        if (normalizedUri.startsWith("https") || normalizedUri.startsWith("http"))
            response = proxyRequest(headers, session, uri);
        else {
            // Checked again here because this branch serves the file directly.
            if (!isWithinDirectory(f, homeDir)) {
                return getForbiddenResponse("Won't serve files outside the root directory.");
            }
            // The MIME type comes from the query-free decoded path, so "/a.css?v=1" is served as
            // CSS.
            response = serveFile(normalizedUri, headers, f, getMimeTypeForFile(relUri));
        }

        // Return a Response, if there's none, return NotFound response.
        return response != null ? response : getNotFoundResponse();
    }

    // Proxies the request to the backend and returns the result to the client.
    private Response proxyRequest(Map<String, String> headers, IHTTPSession session, String uri) {
        Response response = null;

        HttpURLConnection connection = null;
        try {
            String method = session.getMethod().name();
            byte[] data = null;

            // Only POST bodies are forwarded. The raw bytes come from the "content" entry when the
            // session's body parse provides one.
            if (method.equalsIgnoreCase("post")) {
                Map files = new HashMap<>();
                session.parseBody(files);

                if (files.containsKey("content")) {
                    data = (byte[])files.get("content");
                }
            }

            // The backend status, content type and body stream are passed through as they are.
            connection = readOrPostToURL(uri, method, headers, data);
            response = newFixedLengthResponse(NanoHTTPD.convertStatusCode(connection.getResponseCode()),
                    connection.getHeaderField("content-type"), connection.getInputStream(), -1);

            passHeaderFieldsToResponse(uri, connection.getHeaderFields(), response);
        } catch (MalformedURLException e) {
            ExLOG.e(FILENAME, "Invalid URL: " + e.getMessage());
            response = newFixedLengthResponse(Response.Status.BAD_REQUEST, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        } catch (SocketTimeoutException e) {
            ExLOG.e(FILENAME, "SocketException: " + e.getMessage());
            response = newFixedLengthResponse(NanoHTTPD.convertStatusCode(HttpURLConnection.HTTP_GATEWAY_TIMEOUT), NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        } catch (IOException e) {
            ExLOG.e(FILENAME, e.getMessage());

            // HttpURLConnection throws FileNotFoundException from getInputStream for error
            // statuses. The backend's own code and message are returned when a connection exists.
            if (e instanceof FileNotFoundException) {
                try {
                    if (connection != null)
                        response = newFixedLengthResponse(NanoHTTPD.convertStatusCode(connection.getResponseCode()), NanoHTTPD.MIME_PLAINTEXT, connection.getResponseMessage());
                    else {
                        response = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
                    }
                } catch (IOException ioException) {
                    response = newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "Not Found");
                }
            } else {
                // Any other I/O failure toward the backend becomes 502. Timeouts are caught
                // earlier and become 504, and malformed URLs become 400.
                response = newFixedLengthResponse(NanoHTTPD.convertStatusCode(HttpURLConnection.HTTP_BAD_GATEWAY), NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
            }
        } catch (ResponseException e) {
            ExLOG.e(FILENAME, e.toString());
            response = newFixedLengthResponse(e.getStatus(), NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
        }

        return response != null ? response : newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "No response from the backend");
    }

    // Transfer the headerFields returned by the backend to the client.
    private void passHeaderFieldsToResponse(String originalUri, Map<String, List<String>> headerFields, Response response) {
        // Each value of a multi-valued header is added separately, so repeated headers keep every
        // value.
        for (Map.Entry<String, List<String>> fieldNameValues : headerFields.entrySet()) {
            final String fieldName = fieldNameValues.getKey();
            for (String value : fieldNameValues.getValue()) {
                // A null key is the status line. It is skipped, together with banned headers.
                if (fieldName != null && !bannedHeaderList.contains(fieldName.toLowerCase())) {
                    // Content-Type is skipped because proxyRequest already set it when building
                    // the response.
                    if (!fieldName.toLowerCase().equalsIgnoreCase("content-type")) {
                        if (fieldName.toLowerCase().equals("location") && value != null) {
                            // A redirect to the login page or UI repository is made relative when
                            // the original request was for login or the UI runtime. With the login
                            // path, "…/login?saml2=disabled" becomes "login?saml2=disabled". Any
                            // other target becomes that fixed value.
                            if ((value.contains(LOGIN_PATH) || value.contains("/sap/ap/ui/repository")) &&
                                    (originalUri.contains(LOGIN_PATH) || originalUri.contains("/sap/ap/ui/runtime"))) {
                                if (value.startsWith(LOGIN_PATH)) {
                                    value = value.replace("/sap/ap/ui/login?","login?");
                                } else{
                                    value = "login?saml2=disabled";
                                }
                            } else {
                                if (value.startsWith("https")) {
                                    value = value.replace("https://", "/proxy/https/");
                                } else if (value.startsWith("http")) {
                                    value = value.replace("http://", "/proxy/http/");
                                }
                            }
                        }
                        response.addHeader(fieldName, value);
                    }
                }
            }
        }
    }
        private HashMap<String, Semaphore> hostSemaphores = new HashMap<>();
        /**
         * URIs whose download is in progress. A second request for the same URI gets false right
         * away instead of waiting.
         */
        private ConcurrentLinkedQueue downloadingURIs;
        /**
         * Used to locate the app's files, cache and assets folders and to start viewer activities.
         */
        private Context context;

    /**
     * Fetches a path from the backend's fixed public UI repository and saves it under the app's
     * www folder. Returns true only after a 200 body has been read and handed to writeToFile.
     * Missing backend origin, an in-flight duplicate or any I/O failure returns false.
     */
    private boolean downloadFromServer(String uri) {
        boolean canServe = false;
        if (proxiedServer != null && !downloadingURIs.contains(uri)) {
            downloadingURIs.add(uri);

            HttpURLConnection connection = null;
            BufferedInputStream in = null;
            try {
                // Non-2xx statuses normally surface as an IOException from getInputStream on the
                // next line, which is logged and leaves canServe false.
                connection = readOrPostToURL(proxiedServer + "/sap/public/ap/ui/repository/SAP_UI/HTML5" + uri, "GET", null, null);
                in = new BufferedInputStream(connection.getInputStream());
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && connection.getInputStream() != null) {
                    byte[] chunk = new byte[8192];
                    int length;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();

                    while ((length = in.read(chunk)) != -1) {
                        output.write(chunk, 0, length);
                    }

                    output.close();
                    in.close();

                    // saved under the path the request is served from, without its query
                    writeToFile(uri.split("\\?")[0], output.toByteArray());
                    canServe = true;
                }
            } catch (MalformedURLException ex) {
                ExLOG.e(FILENAME, "Invalid URL: " + ex.toString());
            } catch (IOException ex) {
                ExLOG.e(FILENAME, ex.toString());
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException ioException) {
                }

                // Always removed, even on failure, so a later request can retry the same URI.
                downloadingURIs.remove(uri);
            }
        }
        return canServe;
    }

    private void writeToFile(String url, byte[] data) {
        File rootFolder = context.getFilesDir();

        File wwwFolder = new File(rootFolder.getAbsolutePath().concat("/www"));
        File path = new File(rootFolder.getAbsolutePath().concat("/www").concat(url.substring(0, url.lastIndexOf("/"))));
        File file = new File(rootFolder.getAbsolutePath().concat("/www").concat(url));

        // Both paths are checked because ".." segments in url could lead either one outside the
        // www folder.
        if (!isWithinDirectory(path, wwwFolder) || !isWithinDirectory(file, wwwFolder)) {
            ExLOG.e(FILENAME, "Unable to write to file");
            return;
        }

        if (!path.exists()) {
            // Missing parent folders are created, so a nested path can be written on first
            // download.
            path.mkdirs();
        }

        BufferedOutputStream out = null;
        try {
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
                out.write(data);
                out.flush();
            } catch (IOException exception) {
                ExLOG.e(FILENAME, "Unable to write to file");
            }

        } finally {
            try {
                if (out != null) {
                    out.close();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Deprecated
    private String unsecureCookie(String cookie) {
        return cookie.replace("; secure", "").replace("path=/sap/ap/ui/login", "path=/");
    }


    /**
     * Query parameter name that carries the token, both on the index page URL and inside the
     * Referer of later requests.
     */
    private final String EMBEDDED_SERVER_TOKEN_NAME = "embeddedServerToken";

    private final String INDEX_PATH = "/index.html";

    /**
     * Entry point for every request. It rebuilds the full URI with its query and removes the
     * /proxy prefix. If no backend origin is known yet, it records one. It logs the request unless
     * quiet, confirms every root is a folder, then hands off to respond.
     */
    @Override
    public NanoHTTPD.Response serveRequest(NanoHTTPD.IHTTPSession session) {
        Map<String, String> header = session.getHeaders();
        Map<String, String> parameters = session.getParms();
        String uri = session.getUri();
        String queryParameterString = session.getQueryParameterString();
        String extendedUri = uri;

        // Without a query string, the URI is used unchanged and no "?" is added.
        if (queryParameterString != null) {
            extendedUri = uri.concat("?").concat(queryParameterString);
        }

        final String unproxied = unproxify(extendedUri);

        if (TextUtils.isEmpty(proxiedServer)) {
            if (unproxied.startsWith("http")) {
                try {
                    URI path = new URI(unproxied);
                    proxiedServer = path.getScheme().concat("://").concat(path.getHost());
                } catch (URISyntaxException ex) {
                    ExLOG.d(FILENAME, ex.getMessage());
                }
            }
        }

        if (!quiet) {
            ExLOG.d(FILENAME, session.getMethod() + " '" + unproxied + "' ");

            Iterator<String> e = header.keySet().iterator();
            while (e.hasNext()) {
                String value = e.next();
                ExLOG.d(FILENAME, "  HDR: '" + value + "' = '" + header.get(value) + "'");
            }
            e = parameters.keySet().iterator();
            while (e.hasNext()) {
                String value = e.next();
                ExLOG.d(FILENAME, "  PRM: '" + value + "' = '" + parameters.get(value) + "'");
            }
        }
        // Every root must be a folder; otherwise a 500 is returned before any lookup.
        for (File homeDir : this.rootDirs) {
            // Make sure we won't die of an exception later
            if (!homeDir.isDirectory()) {
                return getInternalErrorResponse("given path is not a directory (" + homeDir + ").");
            }
        }
        // The header map is wrapped read-only before it is passed on, so later steps cannot change
        // it.
        return respond(Collections.unmodifiableMap(header), session, unproxied);
    }

    /**
     * The uri argument is not used; the response depends only on the resolved file and MIME type.
     */
    Response serveFile(String uri, Map<String, String> header, File file, String mime) {
        return getFromLocal(header, file, mime);
    }

    /**
     * Serves a local file, supporting simple byte ranges and ETags.
     *
     * @param header request headers
     * @param file   file to serve
     * @param mime   mime type of the file
     * @return response
     */
    private Response getFromLocal(Map<String, String> header, File file, String mime) {
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // -1 means no explicit end: it is replaced with the last byte index once the file
            // length is known.
            long endAt = -1;
            String range = header.get("range");
            // Only the "bytes=start-end" form is read. "bytes=-500" has the minus at index 0, so
            // neither bound is parsed, and the request is treated as a range starting at 0.
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        // For "bytes=100-", startFrom is set to 100 before parsing the empty end
                        // throws. The exception is ignored, so endAt stays -1.
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested
            String ifRange = header.get("if-range");
            // A missing If-Range, or one equal to the current ETag, allows a partial response.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            String ifNoneMatch = header.get("if-none-match");
            // The ETag check only applies inside the range branch. A plain request without Range
            // always gets the full file.
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            long fileLen = file.length();
            // A usable range starts inside the file. For example, startFrom 100 in a 1000-byte
            // file.
            if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (headerIfNoneMatchPresentAndMatching) {
                    res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                    res.addHeader("ETag", etag);
                } else {
                    // Worked example: file of 1000 bytes and "bytes=100-": endAt becomes 999, the
                    // length 900, and Content-Range reads "bytes 100-999/1000".
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    // Inclusive bounds, hence the +1: "bytes=100-199" sends 100 bytes. A negative
                    // length is clamped to 0.
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    FileInputStream fis = new FileInputStream(file);
                    // Moves the stream to the first requested byte. The response then sends only
                    // dataLen bytes from there.
                    fis.skip(startFrom);

                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, dataLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                    // return the size of the file
                    // 4xx responses are not trumped by if-none-match
                    res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, NanoHTTPD.MIME_PLAINTEXT, "");
                    res.addHeader("Content-Range", "bytes */" + fileLen);
                    res.addHeader("ETag", etag);
                } else {
                    // supply the file
                    res = newFixedFileResponse(file, mime);
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            res = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, ioe.getMessage());
        }

        return res;
    }

    /**
     * Opens a connection to url with the given method, pinning, timeouts and forwarded headers,
     * and writes the POST body when present. For HTTPS hosts that need pinning, it blocks until
     * the pinning setting callback has run.
     */
    private HttpURLConnection readOrPostToURL(String url, String method, Map<String, String> headers, byte[] data)
            throws IOException {
        final URL u = new URL(url);
        HttpURLConnection c;

        if (url.startsWith("https")) {
            c = (HttpsURLConnection) u.openConnection();

            String host = u.getHost();

            // The latch makes this thread wait for the asynchronous setting lookup. Without it,
            // the connection could be used before the pinned socket factory is installed.
            if (sslPinning.needCertPinning(host)) {
                final CountDownLatch latch = new CountDownLatch(1);
                final HttpURLConnection connection = c;

                sslPinning.checkCertPinningSetting(host, new SSLPinningSettingHandler() {
                    @Override
                    public void onCertPinningSettingRetrieved(String host, Boolean result) {
                        // A pinned factory is installed only when the lookup returns true. A null
                        // or false result leaves the default factory.
                        if (result != null && result) {
                            try {
                                ((HttpsURLConnection) connection).setSSLSocketFactory(SSLPinning.createPinnedSslSocketFactory());
                            } catch (Exception e) {
                                ExLOG.e(FILENAME, e.getMessage());
                            }
                        }
                        // released once the pinned factory is set, before the connection is used
                        latch.countDown();
                    }
                });

                try {
                    // If interrupted, the method goes on without waiting further and the pinned
                    // factory may not be set.
                    latch.await();
                } catch (InterruptedException e) {
                    ExLOG.e(FILENAME, "Latch interrupted");
                }
            }

        } else {
            c = (HttpURLConnection) u.openConnection();
        }

        // The request method is set before the body is written, because writing to the output
        // stream starts the connection.
        c.setRequestMethod(method);
        // Do not follow redirects
        c.setInstanceFollowRedirects(false);

        // Timeouts also come from the client's headers, so they are read before the header copy.
        this.setTimeouts(c, headers);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // NanoHTTPD supplies lowercase header names, which match the lowercase banned
                // list. Host, cookies and length are therefore left to HttpURLConnection and the
                // CookieManager.
                if (!bannedHeaderList.contains(entry.getKey())) {
                    c.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }

        // Only a POST with body bytes opens the output stream. Everything else is set up as
        // read-only.
        if (method.equalsIgnoreCase("post") && data != null) {
            c.setDoOutput(true);

            BufferedOutputStream out = null;
            try {
                out = new BufferedOutputStream(c.getOutputStream());
                out.write(data);
            } catch (Exception ex) {
                ExLOG.e(FILENAME, ex.getMessage());
            } finally {
                if (out != null) {
                    out.close();
                }
            }

        } else {
            c.setDoInput(true);
        }

        return c;
    }

    /**
     * A positive millisecond value in the client timeout header is used for both connect and read.
     * For example, "30000" gives 30 s each. A missing, non-numeric or non-positive value gives a
     * 10 s connect timeout and no read limit.
     */
    private void setTimeouts(HttpURLConnection connection, Map<String, String> headers){
        int clientTimeout = 0;

        if (headers != null && headers.containsKey("sapc4c-clienttimeout")) {
            try {
                clientTimeout = Integer.parseInt(headers.get("sapc4c-clienttimeout"));
            } catch (Exception e) {
            }
        }

        connection.setConnectTimeout((clientTimeout > 0)? clientTimeout : DEFAULT_CONNECT_TIMEOUT);
        connection.setReadTimeout((clientTimeout > 0)? clientTimeout : DEFAULT_READ_TIMEOUT);
    }

    /**
     * Full-file 200 response that streams the file with its length as the content size.
     */
    private Response newFixedFileResponse(File file, String mime) throws FileNotFoundException {
        Response res;
        res = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), (int) file.length());
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * queryHeaders is passed on but the allowed header list does not depend on it.
     */
    protected Response addCORSHeaders(Map<String, String> queryHeaders, Response response, String cors) {
        response.addHeader("Access-Control-Allow-Origin", cors);
        response.addHeader("Access-Control-Allow-Headers", calculateAllowHeaders(queryHeaders));
        response.addHeader("Access-Control-Allow-Credentials", "true");
        response.addHeader("Access-Control-Allow-Methods", ALLOWED_METHODS);
        response.addHeader("Access-Control-Max-Age", "" + MAX_AGE);

        return response;
    }

    /**
     * The system property lets the allowed header list be changed at runtime. Without it,
     * "origin,accept,content-type" is used.
     */
    private String calculateAllowHeaders(Map<String, String> queryHeaders) {
        return System.getProperty(
                ACCESS_CONTROL_ALLOW_HEADER_PROPERTY_NAME, DEFAULT_ALLOWED_HEADERS);
    }

    /**
     * Get url path for the index page of the embedded server.
     *
     * @return the index page URL
     */
    public String getIndexPathEmbeddedServer() {
        String path = "https://" + getHostname() + ":" + getListeningPort() + INDEX_PATH;

        // add query parameter when token is enabled.
        if(token != null) {
            path = path +  "?" + getTokenQueryParam();
        }

        return path;
    }

    /**
     * Get url path of the embedded server.
     *
     * @return the root URL
     */
    public String getRootPathEmbeddedServer() {
        return "https://" + getHostname() + ":" + getListeningPort();
    }

    /**
     * Decides which paths bypass token checks. Everything is skipped when no token exists. The
     * bare root, with no path segments, is always checked. Otherwise a request is skipped only
     * when its first segment is one of the static asset folders or files listed below.
     */
    @Override
    protected boolean shouldSkipEmbeddedServerTokenVerification(IHTTPSession session) {

        if(token == null) {
            return true;
        }

        boolean verificationResult = false;
        String path = session.getUri();

        Uri uri = Uri.parse(path);
        String firstPathSegment = "";
        List<String> segments = uri.getPathSegments();

        if(segments.size() > 0) {
            firstPathSegment = segments.get(0);
        } else {
            // The root path has no segments and must be verified.
            return false;
        }

        // [bootstrap, resources, plugins, cordova-js-src, css, img, js, dummy.txt, c4c.appcache, favicon.ico]
        verificationResult = firstPathSegment.equals("bootstrap") ||
                firstPathSegment.equals("resources") ||
                firstPathSegment.equals("plugins") ||
                firstPathSegment.equals("cordova-js-src") ||
                firstPathSegment.equals("css") ||
                firstPathSegment.equals("img") ||
                firstPathSegment.equals("js") ||
                firstPathSegment.equals("dummy.txt") ||
                firstPathSegment.equals("c4c.appcache") ||
                firstPathSegment.equals("favicon.ico");



        return verificationResult;
    }

    @Override
    protected boolean verifyEmbeddedServerToken(IHTTPSession session) {
        boolean verificationResult = false;
        Map<String, String> parameters = session.getParms();
        Map<String, String> headers = session.getHeaders();

        // use query parameter
        if(session.getUri().equals(INDEX_PATH)) {
            // The index page is accepted only with a query token equal to this instance's token. A
            // missing parameter fails.
            String embeddedServerToken = parameters.get(EMBEDDED_SERVER_TOKEN_NAME);

            if(embeddedServerToken != null) {
                verificationResult = embeddedServerToken.equals(token);
            }
        } else { // use referer header
            // Both spellings are tried, so the check does not depend on how the header map stores
            // the name.
            String referer = headers.get("referer");

            if (referer == null) {
                referer = headers.get("Referer");
            }

            if (referer != null) {
                Uri url = Uri.parse(referer);
                String refererPath = url.getPath();
                String embeddedServerToken = url.getQueryParameter(EMBEDDED_SERVER_TOKEN_NAME);

                // Other pages pass only when loaded from /index.html whose URL carried the
                // matching token. For example, a Referer of
                // ".../index.html?embeddedServerToken=<token>" passes.
                verificationResult = refererPath.equals(INDEX_PATH)
                        && embeddedServerToken != null
                        && embeddedServerToken.equals(token);
            }
        }

        return verificationResult;
    }

    @Override
    protected Response sendForbiddenResponse(String message) {
        return getForbiddenResponse(message);
    }

    /**
     * Returns true when "www/" plus the asset can be opened from the app's bundled assets. The
     * stream is closed at once, since only existence matters.
     */
    @Override
    protected boolean fromAssets(String asset) {
        boolean fromAssets = false;
        try {
            context.getAssets().open("www/" + asset).close();
            fromAssets = true;
        } catch (IOException e) {
        }

        return fromAssets;
    }

    /**
     * Produces "embeddedServerToken=<token>". MessageFormat is given strings only, so no number
     * formatting applies.
     */
    public String getTokenQueryParam() {
        return new MessageFormat("{0}={1}").format(new Object[]{EMBEDDED_SERVER_TOKEN_NAME, token});
    }

    /**
     * @return the sslPinning
     */
    public SSLPinning getSslPinning() {
        return sslPinning;
    }

    /**
     * @param sslPinning the sslPinning to set
     */
    public void setSslPinning(SSLPinning sslPinning) {
        // Must be set before any HTTPS request reaches readOrPostToURL, which asks it whether a
        // host needs pinning.
        this.sslPinning = sslPinning;
    }

    /**
     * Sets the base URL used to proxy requests to the backend.
     *
     * @param baseUrl base URL to proxy requests to.
     */
    public void setProxyBaseUrl(String baseUrl){
        if(TextUtils.isEmpty(baseUrl))
            throw new IllegalArgumentException("baseUrl cannot be empty");

        try {
            String unproxyUrl = unproxify(new URI(baseUrl).getPath());

            if (unproxyUrl.startsWith("http")) {
                try {
                    URI path = new URI(unproxyUrl);
                    proxiedServer = String.format("%s://%s", path.getScheme(), path.getHost());
                } catch (URISyntaxException ex) {
                    ExLOG.d(FILENAME, ex.getMessage());
                }
            }
        }catch(URISyntaxException ex){
            ExLOG.e(FILENAME, ex.getMessage());
        }
    }

    private String unproxify(String path) {
        String unproxied = path;
        if (path.startsWith("/proxy")) {
            // String.replace changes every occurrence, so a later "http/" or "https/" inside the
            // path is also rewritten.
            unproxied = path.replace("/proxy/", "").replace("https/", "https://").replace("http/", "http://");
        }

        return unproxied;
    }

    /**
     * Random per-instance value set in the constructor and embedded in the index URL.
     */
    private String token;

    /**
     * The same manager installed as the process-wide default in init.
     */
    public CookieManager getCookieManager() {
        return this.cookieManager;
    }

    public String getC4CToken() {
        return this.c4c_token;
    }

    public String getXsrfToken() {
        return this.sap_xsrf;
    }

    private SSLPinning sslPinning;
    private final boolean EMBEDDED_SERVER_TOKEN_ENABLED = true;
    private boolean SAML_ENABLED = false;
    /**
     * Login path with SAML disabled. passHeaderFieldsToResponse matches redirects and request URIs
     * against it.
     */
    private String LOGIN_PATH =  "/sap/ap/ui/login".concat("?saml2=disabled");
    private static final String FILENAME = "NanoWebServer";
}
