package io.cydeto.nkcore;

import android.webkit.JavascriptInterface;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.util.NKLogging;
import io.cydeto.nkscripting.util.NKStorage;

import java.util.HashMap;

/**
 * This class extends the {@link NKScriptExport} interface and implements the
 * {@link NKScriptExport.Overrides} interface to enable JavaScript Console integration into the Java environment.
 */
@SuppressWarnings("unused")
public class NKCConsole implements NKScriptExport, NKScriptExport.Overrides {

	/**
	 * This method performs the actual attachment of this plugin to the supplied {@link NKScriptContext}.
	 * @param context	The {@link NKScriptContext} to use to load the plugin on.
	 * @throws Exception Needed
	 */
	public static void attachTo(NKScriptContext context)
			throws Exception {

		context.loadPlugin(new NKCConsole(), "io.cydeto.platform.console", new HashMap<>());

	}

	@Override
	public String rewriteGeneratedStub(String stub, String constName) {
		switch (constName) {
			case ".global":
				return NKStorage.getPluginWithStub(stub, "lib-core/platform/console.js");
			default:
		}
		return stub;
	}

	/**
	 * This method is a wrapper for {@link NKLogging#log(String)} and assures
	 * that all console.log commands are correctly handled.
	 *
	 * @param data		This parameter contains the object to show within the Java console.
	 */
	@JavascriptInterface
	public void log(Object data) {
	    if (data != null) {
            NKLogging.log(data.toString());
        }
	}

	/**
	 * This method is a wrapper for {@link NKLogging#log(String)} and assures
	 * that all console.error commands are correctly handled.
	 *
	 * @param error		This parameter contains the string to show within the Java console.
	 */
	@JavascriptInterface
	public void error(String error) {
	    NKLogging.log(error);
	}

}
