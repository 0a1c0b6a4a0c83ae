/*
 * Runs the script runtime inside a bound, foreground service and answers HTTP-style requests for a
 * client over Messenger IPC. A START_CYDETO message records the sender as client, starts the TLS
 * websocket server, adds the files directory to the search paths and starts the runtime; once the
 * engine loads, plugins attach and scripts can register path handlers, each announced to the
 * client with REGISTER_PATH. SERVE_REQUEST messages are posted to a worker HandlerThread, routed
 * by the first URL path segment, and answered with SERVE_RESPONSE either inline or through a temp
 * file. SHUTDOWN_CYDETO or destruction tears it all down and broadcasts a restart request.
 */
package com.sap.cloud4custex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.sap.cloud4custex.embeddedserver.HttpServeRequestHandler;
import com.sap.cloud4custex.embeddedserver.WebSocketServer;
import com.sap.cloud4custex.embeddedserver.WebSocketServerHandler;
import com.sap.cloud4custex.logger.ExLOG;
import com.sap.cloud4custex.nkapp.braincontext.IBrainContext;
import com.sap.cloud4custex.nkapp.braincontext.NKCBrainContext;
import com.sap.cloud4custex.nkapp.loggerplugin.NKLoggerPlugin;
import com.sap.cloud4custex.nkapp.socketserver.HttpPathHandler;
import com.sap.cloud4custex.nkapp.socketserver.NKCHttpConnection;
import com.sap.cloud4custex.nkapp.socketserver.NKCHttpServer;
import com.sap.cloud4custex.nkapp.socketserver.NKCWebSocketConnection;
import com.sap.cloud4custex.nkapp.socketserver.NKCWebSocketServer;
import com.sap.cloud4custex.nkapp.socketserver.WebSocketPathHandler;
import com.sap.cloud4custex.nkapp.sqlcipherplugin.NKSQLCipherPlugin;
import com.sap.cloud4custex.security.SecurityUtil;

import io.cydeto.nkcore.NKBootCore;
import io.cydeto.nkcore.NKCydeto;
import io.cydeto.nkscripting.NKApplication;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.util.NKStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

// This class is responsible for initializing, running and tearing down CydeTo runtime.
// What this service does precisely?
//1. Init the web socket server and register <filesDir> as a CydeTo search path.
//2. Init CydeTo with the configs provided by caller
//3. Register path handlers with the calling application to execute Cydeto handlers.

public class NKService extends Service implements NKScriptContext.NKScriptContextDelegate, IBrainContext, HttpPathHandler, WebSocketPathHandler {
    /**
     * Shared by createNotificationChannel and the notification built in onStartCommand; both must
     * use the same id so the foreground notification lands in the channel that was created.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";

    /**
     * Script context handed over by NKScriptEngineDidLoad; null until the engine first loads, and
     * stopCydeto only tears down when it is set.
     */
    private NKScriptContext context;
    /**
     * Set only after every plugin attached and the core booted; startCydeto checks it to tear the
     * old runtime down before starting again, and nothing in this class sets it back to false.
     */
    private boolean nkStarted;
    /**
     * Message codes shared with the client: START_CYDETO, SERVE_REQUEST and SHUTDOWN_CYDETO arrive
     * in NKRequestHandler, while REGISTER_PATH and SERVE_RESPONSE are sent back to the client.
     */
    public static final int REGISTER_PATH = 1;
    public static final int START_CYDETO = 0;
    public static final int SERVE_REQUEST = 2;
    public static final int SERVE_RESPONSE = 3;
    public static final int SHUTDOWN_CYDETO = 999;

    /**
     * Worker thread and its handler that run serveRequest off the main thread; created in onBind,
     * quit by cleanup and rebuilt on the next SERVE_REQUEST when handler is null.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Maps a command, the first path segment of a request URL, to the script handler answering it;
     * filled by registerPathHandler, cleared by cleanup, and a repeated path replaces the earlier
     * handler.
     */
    private Map<String, HttpServeRequestHandler> pathHandlerMap = new HashMap<>();
    /**
     * Taken from replyTo of the START_CYDETO message; registerPathHandler sends through it, so
     * START_CYDETO must arrive before any path registration.
     */
    Messenger client;
    private WebSocketServer webSocketServer;
    private byte[] embeddedServerCertificate;
    private String tokenQueryParam;

    /**
     * Binder endpoint returned by onBind; the no-argument Handler binds to the Looper of the
     * constructing thread, so client messages are handled on the service's main thread.
     */
    final Messenger mMessenger = new Messenger(new NKRequestHandler());
	public static final int WS_REGISTER_PATH = 1;

	@Override
    public void onCreate() {
        super.onCreate();
        //Catch uncaught runtime exceptions from cydeto
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * Field initializers run at construction, so this exists before onCreate installs it for every
     * thread in the process; it logs the full trace and broadcasts UnbindCydeto, and the thread
     * that threw still ends.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The stack trace is rendered into a string so it goes out as a single log entry.
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            ExLOG.d("NKService", "Uncaught_Exception: " + writer.toString());
            // Unlike the restartCydeto broadcast in onDestroy, this intent names no package.
            Intent intent = new Intent("com.sap.cloud4custex.UnbindCydeto");
            sendBroadcast(intent);
        }
    };

    @Override
    public void registerHandler(String path, WebSocketServerHandler requestHandler) {
        // Only registers while the server started by initializeWSServer is running; otherwise the
        // handler is dropped without notice.
        if (webSocketServer != null && webSocketServer.isAlive()) {
            webSocketServer.registerHandler(path, requestHandler);
        }
    }
    /**
     * Runs on the worker thread and sends exactly one SERVE_RESPONSE to the given client per call,
     * including when no handler matches the command.
     */
    @SuppressWarnings("unchecked")
    private void serveRequest(Bundle bundle, Messenger client) {
        ExLOG.i("NKService", "serve request called");
        Object request = bundle.get("request");
        Map<String, Object> requestMap;

        // The client sends either a file Uri for a request map it wrote to disk, or the map itself
        // as a Serializable.
        if(request instanceof Uri) {
            requestMap = deserializeRequest((Uri) request);
        }else {
            requestMap = (Map<String, Object>) bundle.getSerializable("request");
        }
        String originalUrl = (String) requestMap.get("originalUrl");
        // Example: an originalUrl of "api/items?id=3" yields the command "api".
        String command = extractCommand(originalUrl);
        // With no script path (after a shutdown) or no answer in time, the response is null and
        // Aurora answers 404; either way its waiting thread gets a reply.
        String response = null;
        if(pathHandlerMap.containsKey(command)) {
            long startTime = System.currentTimeMillis();
            // The script handler is called synchronously here, so this worker thread waits until
            // the script returns its answer.
            response = pathHandlerMap.get(command).serveRequest(requestMap);
            long endTime = System.currentTimeMillis();
            ExLOG.d("NKService","PERF: Response from js took: " + (endTime - startTime) + "ms");
        }
        Message msg = Message.obtain(null, SERVE_RESPONSE);
        Bundle respBundle = new Bundle();
        // Responses longer than 200000 characters are written to a temp file and only its Uri is
        // sent, keeping the Bundle small; the threshold counts chars, not bytes.
        if(response != null && response.length() > Constants.IPC_PAYLOAD_THRESHOLD){
            // Here we will send URI to aurora via IPC and let aurora decide how to process the URI.
            respBundle.putBoolean("large", true);
            respBundle.putParcelable("response", saveToFile(response));
        }
        else {
            respBundle.putBoolean("large", false);
            respBundle.putString("response", response);
        }

        msg.setData(respBundle);

        try {
            // This client is the replyTo of the current SERVE_REQUEST, not the field, so each
            // answer goes to the sender of that request.
            client.send(msg);
        } catch (RemoteException e) {
            ExLOG.e("NKService", e + "Unable to send message to aurora");
        }
    }

    // Reads a request map that the calling application serialized to a file.
    private Map<String, Object> deserializeRequest(Uri request) {
        // Any failure opening or reading the file ends in IllegalArgumentException after the
        // stream is closed; serveRequest does not catch it, so it escapes the posted Runnable and
        // reaches the process-wide uncaught handler.
        File file = new File(request.getPath());
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(file));
            // Raw cast: the key and value types of the map are not checked here.
            return (Map)input.readObject();
        } catch(Exception e){
            e.printStackTrace();
        } finally{
            if(input != null){
                try {
                    input.close();
                } catch (IOException ignored){}
            }
        }
        throw new IllegalArgumentException("Unable to deserialize object file "+ request);
    }

    private Uri saveToFile(String response) {
        long startTime = System.currentTimeMillis();
        try{
        // Creates response-<random>.ser in the default temp directory and returns its file Uri; an
        // IOException is logged and yields null.
        File file = File.createTempFile("response-",".ser");
        FileWriter fwriter = new FileWriter(file);
        fwriter.write(response);
        fwriter.close();
        long endTime = System.currentTimeMillis();
        ExLOG.d("NKService"," PERF: Saving response to file took: "+ (endTime - startTime) + "ms");
        return Uri.fromFile(file);
        } catch (IOException e){
            ExLOG.e("NKService", e.toString()+" Unable to save response to a file");
            return null;
        }
    }

    /**
     * Prefixes a slash and a dummy host so java.net.URL can parse a bare path, and getPath drops
     * query and fragment; "/sync/items?x=1" gives "/sync/items", then "sync/items", then "sync". A
     * malformed URL yields "", which matches only a handler registered under "".
     */
    private String extractCommand(String originalUrl) {
        try {
            if(!originalUrl.startsWith("/")){
                originalUrl = "/" + originalUrl;
            }
            URL url = new URL("http://localhost"+originalUrl);
            String path = url.getPath();
            if (path.startsWith("/")) {
                path = path.substring(1, path.length());
            }
            // For a path of "/" the stripped path is "", and splitting "" returns one empty
            // element, so index 0 always exists.
            String[] components = path.split("/");
            return components[0];
        } catch (MalformedURLException e) {
            ExLOG.e("NKService"," Unable to extract command from URL "+ e.toString());
        }
        return  "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The worker thread is created before the binder is returned, so a SERVE_REQUEST arriving
        // right after binding already has a handler.
        handlerThread = new HandlerThread("nkserviceThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind on later binds; onRebind is not
        // overridden, so no thread is created then, which is why SERVE_REQUEST rebuilds it.
        return true;
    }

    @Override
    public void onDestroy() {
        // After SHUTDOWN_CYDETO, cleanup has already run and called stopSelf, so it runs a second
        // time here before the restart broadcast.
        cleanup();
        super.onDestroy();
        Intent serviceIntent = new Intent("com.sap.cloud4custex.restartCydeto");
        // Setting the package limits delivery to receivers inside this app.
        serviceIntent.setPackage(getPackageName());
        ExLOG.d("NKService", "Sending broadcast for restartCydeto");
        sendBroadcast(serviceIntent);
    }

    private void cleanup(){
        try {
        	// Nulling handler makes the next SERVE_REQUEST build a new worker thread; nulling
        	// client means a new START_CYDETO is needed before path registrations.
        	pathHandlerMap.clear();
            client = null;
            handler = null;
            if (webSocketServer != null) {
                webSocketServer.stop();
            }
            if (handlerThread != null) {
                // quitSafely lets requests already queued on the worker thread run before its
                // looper stops.
                handlerThread.quitSafely();
                handlerThread = null;
            }
        } catch (Exception e) {
            ExLOG.e("NKService", "Unable to cleanup");
        }
        // Kept outside the try so the runtime is torn down even when stopping the servers throws.
        stopCydeto();
        stopSelf();
    }

    private void stopCydeto() {
        if(context != null) {
            ExLOG.d("NKService", "==== stopping cydeto ====");
            context.tearDown();
        }
    }


    private void initializeWSServer() {
        // A running server is kept across repeated START_CYDETO messages; a new one is built only
        // when none exists or the previous one is not alive.
        if (webSocketServer == null || !webSocketServer.isAlive()) {
            ExLOG.d("NKService", "Initializing Web Socket Server");
            //create the server on port 9044
            webSocketServer = new WebSocketServer(Constants.WEBSOCKET_SERVER_PORT);
            // only start it if it is not already running
            if (!webSocketServer.isAlive()) {
                try {
                    // Any failure building the TLS socket factory or starting the server is only
                    // logged, leaving a server that is not alive, so the next startCydeto tries
                    // again.
                    webSocketServer.makeSecure(SecurityUtil.createSecuredSocketFactory(this), null);
                    //start the server with the maxInteger time out and daemon true
                    webSocketServer.start(Integer.MAX_VALUE, true);
                } catch (Exception e) {
                    ExLOG.e("NKService", "Unable to initialize web socket server");
                }
            }
        }
    }

    /**
     * Promotes the service to the foreground with a notification whose text is the inputExtra
     * string; START_STICKY asks the system to recreate the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart after the process died delivers no intent
        String input = intent != null ? intent.getStringExtra("inputExtra") : null;
        createNotificationChannel(this);
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent;
        // From Android 12 (S) a PendingIntent must state its mutability; FLAG_IMMUTABLE is set on
        // every version, with FLAG_ONE_SHOT added only below S.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this,
                    0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        }

        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_running_notification))
                        .setContentText(input)
                        //icon为透明背景
                        .setSmallIcon(R.drawable.icon_transparent)
                        .setContentIntent(pendingIntent)
                        .build();
        // The notification id must be non-zero for startForeground; 1 identifies this service's
        // notification.
        startForeground(1, notification);
        return START_STICKY;
    }

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26 (O); below that nothing is created, and repeating the
        // call with the same id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = ApiModelHelper.createNotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = (NotificationManager) ApiModelHelper
                    .getSystemService(context, NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Runs on the main thread from NKRequestHandler; a repeat start tears the loaded runtime down
     * and sets reinitialize first, and plugins attach later in NKScriptEngineDidLoad.
     */
    @SuppressWarnings("unchecked")
    private void startCydeto(Message msg) {
        ExLOG.i("NKService", "startCydeTo called");
        if (nkStarted){
            ExLOG.i("NKService", "cydeto is already started so stopping it and reinitializing");
            stopCydeto();
            NKApplication.reinitialize = true;
        }
        initializeWSServer();
        NKApplication.setAppContext (this); 
        //This makes the app's files directory available to CydeTo.
        String documentsPath = getFilesDir().getAbsolutePath();
        // Both the files directory and its app subfolder become script search paths.
        NKStorage.includeSearchPath(documentsPath);
        NKStorage.includeSearchPath(documentsPath + "/app");

        HashMap<String, Object> config = new HashMap<>();
        Bundle bundle = msg.getData();
        // The options value must be a HashMap; a missing or differently typed value throws here,
        // before the try below.
        config.putAll((HashMap<String, Object>) bundle.getSerializable("options"));
        tokenQueryParam = bundle.getString("tokenQueryParam");
        embeddedServerCertificate = bundle.getByteArray("embeddedServerCertificate");
        try {
            ExLOG.d("NKService", "==== starting cydeto ====");
        	// This service is passed as the script context delegate, which receives
        	// NKScriptEngineDidLoad and NKScriptEngineReady.
        	NKCydeto.start(config, this);
        } catch (Exception e) {
            ExLOG.e("NKService", "Unable to start cydeto");
        }
    }

    /**
     * Keeps the context for stopCydeto, then attaches plugins in a fixed order before bootCore; if
     * any step throws, the later ones are skipped and nkStarted is not set.
     */
    @Override
    public void NKScriptEngineDidLoad(NKScriptContext context) {
    	this.context = context;
        ExLOG.d("NKService","=========== NKScriptEngineDidLoad ============");
        try {
            // Attach calls that receive this service get it as both the Android Context and the
            // receiver of its path registration, restart and brainDidLoad callbacks.
            NKCBrainContext.attachTo(this,context,this);
            NKLoggerPlugin.attachTo(context);
            NKSQLCipherPlugin.attachTo(this, context);
            NKCHttpConnection.attachTo(context);
            NKCHttpServer.attachTo(this, context);
            NKCWebSocketServer.attachTo(this,context);
            NKCWebSocketConnection.attachTo(context);

            NKBootCore.bootCore(context, new HashMap<String, Object>());
            nkStarted = true;
        } catch (Exception e){
            ExLOG.e("NKService", "Unable to load cydeto plugins");
        }
    }

    @Override
    public void NKScriptEngineReady(NKScriptContext context) {
        ExLOG.d("NKService","=========== NKScriptEngineReady ============");
    }

    @Override
    public void restartApp() {
        // No package is set, so any receiver for the RestartApp action may handle it.
        sendBroadcast(new Intent("com.sap.cloud4custex.RestartApp"));
    }

    @Override
    public void unregisterHandlers() {
    }

    // The Callback is used by cydeto scripting layor to notify application.
    @Override
    public void brainDidLoad() {
        ExLOG.d("NKService","=========== brainDidLoad ============");
        sendBroadcast(new Intent("com.sap.cloud4custex.BrainDidLoad"));
    }

    @Override
    public void registerPathHandler(String path, HttpServeRequestHandler requestHandler) {
        Message msg = Message.obtain(null, REGISTER_PATH);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        msg.setData(bundle);
        try {
            client.send(msg);
            pathHandlerMap.put(path, requestHandler);
        } catch (RemoteException e) {
            ExLOG.e("NKService", "Unable to send message to Aurora");
        }
    }

    // This handler accepts message from calling application.
    class NKRequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // replyTo and data are copied into finals because the Looper recycles the Message once
            // handleMessage returns, while the Runnable runs later.
            final Messenger replyTo = msg.replyTo;
            final Bundle data = msg.getData();
            switch (msg.what) {
                case START_CYDETO:
                    // The sender of START_CYDETO becomes the client for path registrations.
                    client = replyTo;
                    startCydeto(msg);
                    break;
                case SERVE_REQUEST:
                    // cleanup (message 999) quits the thread, and a client that stays bound gets
                    // no new onBind
                    if (handler == null) {
                        handlerThread = new HandlerThread("nkserviceThread");
                        handlerThread.start();
                        handler = new Handler(handlerThread.getLooper());
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            NKService.this.serveRequest(data, replyTo);
                        }
                    });
                    break;

                case SHUTDOWN_CYDETO:

                    // Tears everything down and calls stopSelf; onDestroy then broadcasts
                    // restartCydeto.
                    cleanup();     
                    break;

                default:
                    // Unknown codes go to the base Handler, which does nothing with them.
                    super.handleMessage(msg);
            }
        }
    }
}
