/*
 * Cordova plugin that gives JavaScript the embedded web server's index and root paths and the
 * fixed websocket port, and lets it set the server's proxy base URL. The server is fetched on
 * every call from the hosting activity.
 */
package com.sap.byd.cod.embeddedserverplugin;

import android.content.Context;

import com.sap.cloud4custex.Aurora;
import com.sap.cloud4custex.Constants;
import com.sap.cloud4custex.embeddedserver.NanoWebServer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class EmbeddedServerPlugin  extends CordovaPlugin {

  public static final String GET_INDEX_PATH = "getIndexPath";
  public static final String GET_ROOT_PATH = "getRootPath";
  public static final String GET_WEBSOCKET_SERVER_PORT = "getWebsocketServerPort";
  public static final String SET_PROXY_BASE_URL = "setProxyBaseUrl";

  protected Context getContext() {
    return cordova.getActivity();
  }

  @Override
  public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
    // The activity must be an Aurora or this cast throws ClassCastException; the fetch runs before
    // any action is matched, so unknown actions need it too.
    NanoWebServer webSrv = ((Aurora) getContext()).getWebServer();

    if (action.equals(GET_INDEX_PATH)) {
      callbackContext.success(webSrv.getIndexPathEmbeddedServer());
      return true;
    } else if (action.equals(GET_ROOT_PATH)) {
      callbackContext.success(webSrv.getRootPathEmbeddedServer());
      return true;
    } else if (action.equals(GET_WEBSOCKET_SERVER_PORT)) {
      // fixed port of the embedded websocket server
      callbackContext.success(Integer.toString(Constants.WEBSOCKET_SERVER_PORT));
      return true;
    } else if (action.equals(SET_PROXY_BASE_URL)) {
      // The URL is the first argument; a missing argument throws JSONException to Cordova.
      webSrv.setProxyBaseUrl(args.getString(0));
      callbackContext.success();
      return true;
    }

    // Unmatched actions fall back to CordovaPlugin's default handling, which reports them as not
    // handled.
    return super.execute(action, args, callbackContext);
  }
}
