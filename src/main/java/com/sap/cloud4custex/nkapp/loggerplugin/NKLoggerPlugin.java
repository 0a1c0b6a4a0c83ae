/*
 * Receives log messages from script code through a plugin loaded into the script context and
 * passes them to ExLOG at the matching level. Info messages that contain "service/appstatus" and
 * all error messages are also written with ExLOG.appendLogs. For the ".global" namespace, the stub
 * rewrite wraps the nkLogWriter.js resource so it runs after the generated script.
 */
package com.sap.cloud4custex.nkapp.loggerplugin;

import android.webkit.JavascriptInterface;

import com.sap.cloud4custex.logger.ExLOG;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.util.NKStorage;

import java.util.HashMap;
import java.util.Map;

public class NKLoggerPlugin implements NKScriptExport, NKScriptExport.Overrides  {

    public static void attachTo(NKScriptContext nodeContext) throws Exception {
        Map<String,Object> settings = new HashMap<>();
        NKLoggerPlugin loggerPlugin = new NKLoggerPlugin();
        nodeContext.loadPlugin(loggerPlugin, "io.cydeto.platform.nkLogWriterPlugin", settings);
    }

    @Override
    public String rewriteGeneratedStub(String script, String namespace) {
        switch (namespace) {
            case ".global":
                // The resource script is placed in a loadplugin function before the generated stub
                // and called after it. Any other namespace gets the stub back unchanged.
                return  "function loadplugin(){\n" + NKStorage.getResource("lib/platform/nkLogWriter.js") + "\n}\n" + script + "\nloadplugin();\n";
            default: return script;
        }

    }

    @JavascriptInterface
    public void info(String msg) {
        // Only app-status lines are appended with level INFO, but every info message still reaches
        // ExLOG.i. A null msg throws here.
        if (msg.contains("service/appstatus")) {
            ExLOG.appendLogs("NKLoggerPlugin", msg, "INFO");
        }
        ExLOG.i("NKLoggerPlugin:info", msg);
    }

    @JavascriptInterface
    public void warn(String msg) {
        ExLOG.w("NKLoggerPlugin:warn", msg);
    }

    @JavascriptInterface
    public void debug(String msg) {
        ExLOG.d("NKLoggerPlugin:debug", msg);
    }

    @JavascriptInterface
    public void error(String msg) {
        // Errors are both appended with level ERROR and logged, under the tag
        // "NKLoggerPlugin:warning".
        ExLOG.appendLogs("NKLoggerPlugin", msg, "ERROR");
        ExLOG.e("NKLoggerPlugin:warning", msg);
    }
}
