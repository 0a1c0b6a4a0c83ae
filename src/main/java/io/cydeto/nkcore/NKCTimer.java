/*
 * Gives script setTimeout, setInterval and clearTimeout, backed by a Handler on the main looper.
 * schedule stores each timer's Runnable under a new id, and an interval's Runnable reposts itself.
 * clearTimeout removes the id, so a pending or repeating timer stops.
 */
package io.cydeto.nkcore;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;
import io.cydeto.nkscripting.NKScriptValue;
import io.cydeto.nkscripting.util.NKStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * setTimeout/setInterval for script, kept on the main looper of the Java side, since an invisible
 * WebView's own timers may be throttled.
 */
public class NKCTimer implements NKScriptExport, NKScriptExport.Overrides {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<Integer, Runnable> timers = new ConcurrentHashMap<>();
	/**
	 * Ids start at 1 and are shared by timeouts and intervals, so clearTimeout clears either kind.
	 */
	private final AtomicInteger nextId = new AtomicInteger();

	public static void attachTo(NKScriptContext context)
			throws Exception {

		context.loadPlugin(new NKCTimer(), "io.cydeto.platform.timer", new HashMap<>());
	}

	@Override
	public String rewriteGeneratedStub(String stub, String constName) {
		switch (constName) {
			case ".global":
				return NKStorage.getPluginWithStub(stub, "lib-core/platform/timer.js");
			default:
		}
		return stub;
	}

	@JavascriptInterface
	public int setTimeout(NKScriptValue callback, int delay) {
		return schedule(callback, delay, false);
	}

	@JavascriptInterface
	public int setInterval(NKScriptValue callback, int delay) {
		return schedule(callback, delay, true);
	}

	@JavascriptInterface
	public void clearTimeout(int id) {
		Runnable timer = timers.remove(id);
		if (timer != null) {
			handler.removeCallbacks(timer);
		}
	}

	private int schedule(final NKScriptValue callback, final int delay, final boolean repeat) {
		final int id = nextId.incrementAndGet();
		Runnable timer = new Runnable() {
			@Override
			public void run() {
				// An interval reposts before calling back, and only while its id is still stored.
				// E.g. setInterval(cb, 100) fires near 100 ms and queues the next call for near
				// 200 ms. A one-shot timer drops its id, so a later clearTimeout finds nothing.
				if (repeat && timers.containsKey(id)) {
					handler.postDelayed(this, delay);
				} else {
					timers.remove(id);
				}
				// The callback gets no arguments, and its result is discarded.
				callback.callWithArguments(new Object[]{}, null);
			}
		};
		timers.put(id, timer);
		handler.postDelayed(timer, delay);
		return id;
	}
}
