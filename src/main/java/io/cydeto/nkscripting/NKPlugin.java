package io.cydeto.nkscripting;

public interface NKPlugin {
    // opportunity to prepare for clean shutdown
    void  shutdown();

    /**
     * Gives the plugin an NKScriptValue; nothing here fixes when or how often.
     */
    void setScriptValue(NKScriptValue scriptValue);
}
