/*
 * Registers a process plugin whose global stub is built at load time. rewriteGeneratedStub wraps
 * process.js in a loadplugin function, preceded by assignments that fill a process object with
 * platform facts, the app's files directory, a working directory and a NODE_PATH environment.
 * serialize turns each value into a JavaScript literal. nextTick runs its callback at once on the
 * calling thread, and emit hands events to the global event emitter on the Android main thread.
 */
package io.cydeto.nkcore;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.sap.cloud4custex.logger.ExLOG;

import io.cydeto.nkscripting.NKApplication;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;
import io.cydeto.nkscripting.util.NKEventEmitter;
import io.cydeto.nkscripting.util.NKLogging;
import io.cydeto.nkscripting.util.NKStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements required functions for process management; it
 * implements the {@link NKScriptExport} and {@link NKScriptExport.Overrides}
 * interfaces and forwards emitted events to {@link NKEventEmitter#global}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class NKCProcess implements NKScriptExport, NKScriptExport.Overrides {

	/**
	 * This method performs the actual attachment of this plugin to the supplied {@link NKScriptContext}.
	 * @param context	The {@link NKScriptContext} to use to load the plugin on.
	 * @throws Exception Needed
	 */
	public static void attachTo(NKScriptContext context)
			throws Exception {

	   context.loadPlugin(new NKCProcess(), "io.cydeto.platform.process", new HashMap<>());

	}

	@Override
	public String rewriteGeneratedStub(String stub, String constName) {
		switch (constName) {
			case ".global":
				String process = NKStorage.getResource("lib-core/platform/process.js");

				// Inside the generated function, process is created if missing, the dictionary
				// entries are assigned, and then process.js runs, so process.js already sees those
				// values; the stub follows the function declaration and loadplugin() runs last.
				return "function loadplugin(){\n" +
						"this.process = this.process || Object.create(null);\n" +
						syncProcessDictionary() + "\n" +
						process + "\n}\n" + stub + "\nloadplugin();\n";

			default:
		}
		return stub;
	}

	//MARK: process.*

	private String syncProcessDictionary(){
		Map<String,Object> processDictionary = new HashMap<>();
		processDictionary.put("platform", "android");
		processDictionary.put("devicefamily", "mobile");
		processDictionary.put("argv", "cydeto");
		processDictionary.put("execPath", NKApplication.getAppContext().getFilesDir().getAbsolutePath());

		// Set paths
		setNodePaths(processDictionary);

		String result = "";

		// HashMap iteration order is unspecified, so the assignment lines can come in any order;
		// each one stands alone, e.g. process['platform'] = 'android';
		for (Map.Entry<String,Object> entry : processDictionary.entrySet()) {
			result += "process['" + entry.getKey() + "'] = " + serialize(entry.getValue()) + ";\n";
		}

		return result;
	}

	private String serialize(Object object) {

		if (object instanceof String) {
			try {
				// Strings pass through a JSONArray to get JSON escaping: for "android" the array
				// prints as ["android"], the substring drops two characters at each end to leave
				// android, and that is then wrapped in single quotes.
				JSONArray jsonArray = new JSONArray("['" + object + "']");
				String jsonArrayString = jsonArray.toString();
				// Remove the surrounding [" and "]
				jsonArrayString = jsonArrayString.substring(2, jsonArrayString.length() - 2);
				// Put the result in single quotes ' '
				return "'" + jsonArrayString + "'";
			} catch (JSONException e) {
				NKLogging.log(e);
				// On a parse failure the entry is written as null text, giving process['key'] =
				// null;
				return null;
			}
		}

		else if (object instanceof Object[]) {
			List<String> list = new ArrayList<>();
			for (Object elem : (Object[]) object) {
				list.add(serialize(elem));
			}

			// Array elements are joined with commas and no surrounding brackets.
			return TextUtils.join(",", list);
		}

		// Other values, such as the env JSONObject, use toString, which for a JSONObject is its
		// JSON text, e.g. {"NODE_PATH":".../app:.../app/node_modules"}.
		return object.toString();
	}

	private void setNodePaths(Map<String,Object> processDictionary){
		String lpath = NKApplication.getAppContext().getFilesDir().getAbsolutePath().concat("/app");
		String npath = lpath.concat("/node_modules");
		String ppath = lpath.concat("/package.json");

		// A missing package.json is only logged; the paths are set either way.
		if (! new File(ppath).exists()) {
			NKLogging.log("!Missing package.json in files_dir/app");
		}

		processDictionary.put("workingDirectory", lpath);

		// NODE_PATH lists the app directory and then its node_modules directory, separated by a
		// colon.
		String path = lpath.concat(":").concat(npath);
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("NODE_PATH", path);
			processDictionary.put("env", jsonObject);
		}
		catch (JSONException ex){
			// If building the object fails, no env entry is added to the dictionary.
			ExLOG.e("NKCProcess:setNodePaths", "Unable to build json object");
		}
	}

	//MARK: process.nextTick

	@JavascriptInterface
	public void nextTick(NKScriptValue callback) {
		// Runs synchronously, so the callback finishes before nextTick returns.
		callback.callWithArguments(new Object[]{}, null);
	}

	//MARK: process.emit
	@JavascriptInterface
	public void emit(final String event, final Object data) {
		// Posting to the main looper runs the listeners on the UI thread, after emit has already
		// returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() { NKEventEmitter.global.emit(event, data);
			}
		});
	}
}
