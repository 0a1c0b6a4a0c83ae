/*
 * Base for script exports that run work on the Android main thread: it builds a Handler on the
 * context's main looper and posts to it with or without delay, while subclasses supply a namespace
 * and the code that attaches them to a script context.
 */
package com.sap.byd.cod.nodekitplugin;

import android.content.Context;
import android.os.Handler;

import io.cydeto.nkscripting.NKScriptContext;
import io.cydeto.nkscripting.NKScriptExport;

public abstract class NKPluginExport implements NKScriptExport {
  private final Handler handler;

  protected NKPluginExport(Context appContext) {
    // run on the main UI thread
    this.handler = new Handler(appContext.getMainLooper());
  }

  public final void runOnUIThread(Runnable runnable, long delayMillis) {
    // A delay of zero or less posts the runnable at once.
    if (delayMillis > 0) {
      handler.postDelayed(runnable, delayMillis);
    } else {
      handler.post(runnable);
    }
  }

  public final void runOnUIThread(Runnable runnable) {
    runOnUIThread(runnable, 0);
  }

  protected abstract String getNamespace();
  protected abstract void attachTo(NKScriptContext scriptContext, String namespace) throws Exception;
}
