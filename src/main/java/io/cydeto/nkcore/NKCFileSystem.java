/*
 * Exposes file operations to the script context as a plugin. Stat, exists, listing and reads go
 * through a shared NKStorage instance, while writes, directory creation, removal and moves build
 * paths under the device data directory. Each Async method runs its Sync counterpart on the
 * calling thread and then calls the callback Node-style, with an error first and the result
 * second. attachTo registers a fresh instance, and rewriteGeneratedStub merges the generated stub
 * with fs.js for the global binding.
 */
package io.cydeto.nkcore;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import io.cydeto.nkscripting.NKApplication;
import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;
import io.cydeto.nkscripting.util.NKLogging;
import io.cydeto.nkscripting.util.NKStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class extends the {@link NKScriptExport} interface and implements the
 * {@link NKScriptExport.Overrides} interface to enable access to various file-system infrastructure within the platform.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class NKCFileSystem implements NKScriptExport, NKScriptExport.Overrides {

	// Created in the constructor and used by the stat, exists, directory listing and
	// source-reading methods.
	private final NKStorage storage;

	public NKCFileSystem()
	{
		storage = new NKStorage();
	}

	public static void attachTo(NKScriptContext context)
			throws Exception {

        context.loadPlugin(new NKCFileSystem(), "io.cydeto.platform.fs", new HashMap<>());
    }

	@Override
	public String rewriteGeneratedStub(String stub, String constName) {
		// Only the ".global" constant gets the fs.js wrapper; every other constant name keeps its
		// generated stub unchanged.
		switch (constName) {
		case ".global":
			return NKStorage.getPluginWithStub(stub, "lib-core/platform/fs.js");
		default:
		}
		return stub;
	}

	@JavascriptInterface
	public Map<String, Object> statSync(String path) {
        return storage.statSync(path);
    }

	@JavascriptInterface
	public void statAsync(String path, NKScriptValue callback) {

		Map<String, Object> result = statSync(path);

		// A null or empty stat map is reported as the error string "stat error" with no second
		// argument; otherwise the error slot is null and the map follows.
		if ((result == null) || result.isEmpty()) {
			callback.callWithArguments(
					new Object[]{"stat error"}, null);
		} else {
			callback.callWithArguments(
					new Object[]{null, result}, null);
		}
	}

	@JavascriptInterface
	public boolean existsSync(String path) {
		return storage.existsSync(path);
	}

	@JavascriptInterface
	public ArrayList<String> getDirectorySync(String path) {
		return storage.getDirectorySync(path);
	}

	@JavascriptInterface
	public void getDirectoryAsync(String path, NKScriptValue callback) {
		ArrayList<String> result = getDirectorySync(path);
		// The error slot is always null here, even if the listing came back null.
		callback.callWithArguments(new Object[]{null, result}, null);
	}

	@JavascriptInterface
	public String getTempDirectorySync()
	{
		// Uses the application cache directory, not the data directory that the write methods use.
		return NKApplication.getAppContext().getCacheDir().getAbsolutePath();
	}

	@JavascriptInterface
	public String getSourceSync(String id) {
		if (TextUtils.isEmpty(id)) {
			throw new IllegalArgumentException("id cannot be empty");
		}

		return storage.getSourceSync(id);
	}

	@JavascriptInterface
	public String getContentSync(Map<String, Object> options) {
		// A missing "path" key yields null rather than an exception; getContentAsync passes that
		// null on as the content.
		if (!options.containsKey("path")){
			return null;
		}

		String path = (String) options.get("path");

		return storage.getSourceSync(path);
	}

	@JavascriptInterface
	public void getContentAsync(Map<String, Object> options, NKScriptValue callback) {
		String content = getContentSync(options);
		callback.callWithArguments(new Object[]{null, content}, null);
	}

	@JavascriptInterface
	public boolean writeContentSync(Map<String, Object> options, String text)
	{
		if (!options.containsKey("path")){
			return false;
		}

		String path = (String) options.get("path");

		boolean result = false;
		File rootDirectory = Environment.getDataDirectory();

		// The path is resolved relative to Environment.getDataDirectory(); for example
		// "foo/bar.txt" becomes "/data/foo/bar.txt" on a typical device.
		File file = new File(rootDirectory.getAbsolutePath(), path);

		// text is Base64-encoded
		byte[] data = Base64.decode(text, Base64.DEFAULT);

		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			stream.write(data);
			result = true;
		} catch (Exception e) {
			NKLogging.log(e);
			// Any failure while opening or writing is logged and reported as false; the finally
			// block still closes the stream if it was opened.
			return result;
		} finally {
			if (stream != null)
				try { stream.close(); } catch (IOException ignore) { }
		}

        return true;
	}

	@JavascriptInterface
	public void writeContentAsync(Map<String, Object> options, String text, NKScriptValue callback) {
		boolean result = writeContentSync(options, text);
		callback.callWithArguments(new Object[]{null, result}, null);
	}

	@JavascriptInterface
	public boolean mkdirSync(String path)
    {
        if (TextUtils.isEmpty(path)){
            return false;
        }
        File rootDirectory = Environment.getDataDirectory();

        File file = new File(rootDirectory.getAbsolutePath(), path);

        // An existing file or directory counts as failure; mkdirs also creates any missing parent
        // directories.
        if (file.exists()) {
            return false;
        }

        return file.mkdirs();
    }

	@JavascriptInterface
	public boolean rmdirSync(String path)
	{
		if (TextUtils.isEmpty(path)){
			return false;
		}

		File rootDirectory = Environment.getDataDirectory();

		File file = new File(rootDirectory.getAbsolutePath(), path);

		if (file.exists()) {
			// File.delete removes a file or an empty directory, which is why unlinkSync can share
			// this method.
			return file.delete();
		}

		return false;
	}

	@JavascriptInterface
	public boolean moveSync(String path, String dstPath)
	{
		if (TextUtils.isEmpty(path)){
			return false;
		}
		File rootDirectory = Environment.getDataDirectory();

		File file = new File(rootDirectory.getAbsolutePath(), path);

		if (file.exists()) {
			// The destination is also resolved under the data directory, in the same way as the
			// source.
			return file.renameTo(new File(rootDirectory.getAbsolutePath(), dstPath));
		} else {
			return false;
		}
	}

	@JavascriptInterface
	public boolean unlinkSync(String path)
	{
		return rmdirSync(path);
	}

}
