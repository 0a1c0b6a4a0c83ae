package io.cydeto.nkcore;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptSource;
import io.cydeto.nkscripting.util.NKStorage;

import java.util.HashMap;

/**
 * This class implements methods required for loading core Node functionalities.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class NKBootCore {

    /**
     * Loads the core CydeTo platform plugins.
     *
     * @param context    The {@link NKScriptContext} to use to load the plugin on.
     * @param root       The {@link HashMap} used for plugin configuration.
     * @throws Exception Needed
     */
    public static void addCorePlatform(NKScriptContext context, HashMap<String, Object> root) throws Exception {

        NKCProcess.attachTo(context);
        NKCFileSystem.attachTo(context);
        NKCConsole.attachTo(context);
        NKCCrypto.attachTo(context);
        NKCTimer.attachTo(context);
    }

    /**
     * Wraps `_cydeto_bootstrapper.js` in a function, injects it into the
     * context and loads the context.
     *
     * @param context    The {@link NKScriptContext} to use to load the plugin on.
     * @param root       The {@link HashMap} used for plugin configuration.
     * @throws Exception Needed
     */
    public static void bootCore(NKScriptContext context, HashMap<String, Object> root) throws Exception {

        String cydeto_bootstrapper = NKStorage.getResource("lib-core/_cydeto_bootstrapper.js");

        cydeto_bootstrapper = "function loadbootstrap(){\n" + cydeto_bootstrapper + "\n}\n" + "loadbootstrap();\n";

        context.injectJavaScript(
                new NKScriptSource(cydeto_bootstrapper, "lib-core/_cydeto_bootstrapper.js", "io.cydeto.core.bootstrapper"));

        context.load();
    }

}
