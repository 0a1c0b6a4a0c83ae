/*
 * Defines an export contract with an optional hook for rewriting generated stubs. Proxy wraps any
 * plugin object and forwards rewrites only when that object implements Overrides; otherwise it
 * returns the stub unchanged.
 */
package io.cydeto.nkscripting;

public interface NKScriptExport {

    enum NKScriptExportType {
        NKScriptExport,
        JavascriptInterface
        }

    interface Overrides {
        String  rewriteGeneratedStub(String stub, String argument);
    }

    class Proxy<T> implements Overrides {

        private Overrides plugin;

        /**
         * A plugin that does not implement Overrides leaves the field null, which makes each later
         * rewrite a pass-through.
         */
        public Proxy(Object plugin) {
            if (plugin instanceof Overrides) {
                this.plugin = (Overrides) plugin;
            } else {
                this.plugin = null;
            }
        }

        @Override
        public String  rewriteGeneratedStub(String stub, String name) {
            if (plugin != null) return plugin.rewriteGeneratedStub(stub, name);
            return stub;
        }
    }

    }
