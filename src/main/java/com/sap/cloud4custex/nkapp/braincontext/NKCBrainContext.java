package com.sap.cloud4custex.nkapp.braincontext;

import android.content.Context;
import android.webkit.JavascriptInterface;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;
import io.cydeto.nkscripting.util.NKEventEmitter;
import io.cydeto.nkscripting.util.NKStorage;

import java.util.HashMap;
import java.util.Map;

/**
 * Connects Java with JavaScript for the BrainContext JS Class
 * Raises Java events on the JS side
 */
public class NKCBrainContext implements NKScriptExport, NKScriptExport.Overrides  {
    private final Context appContext;
    private static NKScriptValue scriptValue;
    private final IBrainContext brainContextImpl;

    final NKEventEmitter nkEventEmitter = NKEventEmitter.global;
    private final NKEventEmitter.NKHandler<Object> appReadyHandler;

    /**
     * This method registers an event handler which would be called during the one time event emit - nk.jsApplicationReady
     *
     * @param appContext       Android application context.
     * @param brainContextImpl Brain context implementation class for brain call back method
     */
    public NKCBrainContext(Context appContext,
                           IBrainContext brainContextImpl) {
        // The context is kept only to resolve the files directory in getResourcePathsSync.
        this.appContext = appContext;
        this.brainContextImpl = brainContextImpl;

        // The handler is registered with once(), so it runs for the first nk.jsApplicationReady
        // only. It reads the static scriptValue when it fires, so attachTo must have assigned it
        // before the event is emitted.
        nkEventEmitter.once("nk.jsApplicationReady", appReadyHandler = new NKEventEmitter.NKHandler<Object>() {
            @Override
            public void invoke(String eventName, Object msg) {
                scriptValue.invokeMethod("emit", new Object[]{"nk.appReady"});
            }
        });
    }

    /**
     * This method registers the brain context plugin to the node context.
     *
     * @param appContext  Android application context.
     * @param nodeContext Created cydeto context
     * @param brainContextImpl Brain context implementation class for brain call back method
     */
    public static void attachTo(final Context appContext,
                                NKScriptContext nodeContext, IBrainContext brainContextImpl) throws Exception {
        Map<String,Object> settings = new HashMap<>();
        NKCBrainContext brainContext = new NKCBrainContext(appContext, brainContextImpl);

        // The returned value is stored in a static field, so a later attachTo replaces the emitter
        // target for every instance.
        scriptValue = nodeContext.loadPlugin(brainContext, "io.cydeto.platform.nkBrainContext", settings);
    }

    @Override
    public String rewriteGeneratedStub(String script, String namespace) {
      // Only the ".global" stub is wrapped. The nkBrainContext.js resource is placed in a
      // loadplugin function that runs after the generated stub, so the stub's definitions already
      // exist when the resource executes.
      switch (namespace) {
        case ".global":
            return  "function loadplugin(){\n" + NKStorage.getResource("lib/platform/nkBrainContext.js") + "\n}\n" + script + "\nloadplugin();\n";
         default: return script;
      }
    }


    @Override
    protected void finalize() throws Throwable {
        try {
            // Only this instance's handler: the global emitter also holds other plugins' handlers
            // and those of the brain context that replaced this one.
            nkEventEmitter.removeListener("nk.jsApplicationReady", appReadyHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finalize();
    }

    /**
     * This method returns a Map with all paths required.
     *
     * @param key This key value is received by nkBrainContext.js object as a property. Can be ignored
     * @return Map containing resourcePath and Data path constants.
     */
    @JavascriptInterface
    public Map<String, String> getResourcePathsSync(String key) {
      // Both "bundle" and "documents" point to the same www folder under the app's internal files
      // directory, for example "/data/user/0/<pkg>/files/www".
      String internalStoragePath = appContext.getFilesDir().getAbsolutePath();
      String resourcePath= internalStoragePath.concat("/www");
        Map<String, String> result = new HashMap<>();
        result.put("bundle", resourcePath);
        result.put("documents", resourcePath);
        return result;
    }

    /**
     * This method calls the call back method brainDidLoad() of the IBrainContext implementation
     */
    @JavascriptInterface
    public void notifyBrainDidLoad() {
      brainContextImpl.brainDidLoad();
    }

    @JavascriptInterface
    public void restartApp() {
      brainContextImpl.restartApp();
    }
}
