package io.cydeto.nkcore;

import android.webkit.JavascriptInterface;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.util.NKStorage;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * This class extends the {@link NKScriptExport} interface and implements the
 * {@link NKScriptExport.Overrides} interface to enable access to a CSPRN built into the platform.
 */
@SuppressWarnings("unused")
public class NKCCrypto implements NKScriptExport, NKScriptExport.Overrides {

	/**
	 * This method performs the actual attachment of this plugin to the supplied {@link NKScriptContext}.
	 * @param context	The {@link NKScriptContext} to use to load the plugin on.
	 * @throws Exception Needed
	 */
	public static void attachTo(NKScriptContext context)
			throws Exception {

		context.loadPlugin(new NKCCrypto(), "io.cydeto.platform.crypto", new HashMap<>());

	}

	@Override
	public String rewriteGeneratedStub(String stub, String constName) {
		switch (constName) {
			case ".global":
				return NKStorage.getPluginWithStub(stub, "lib-core/platform/crypto.js");
			default:
		}
		return stub;
	}

	/**
	 * This method returns a set of random bytes.
	 *
	 * @param size	The size of the integer array.
	 */
	@JavascriptInterface
	public int[] getRandomBytesSync(int size)
	{
		int[] result = new int[size];
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < size; i++)
		{
			result[i] = random.nextInt(256);
		}
		return result;

	}

}
