package com.sap.cloud4custex.nkapp.braincontext;

/**
 * This interface consists of call back functions invoked from the brain scripts.
 */

public interface IBrainContext {
    /**
     * get's called from the JS brain when it has loaded.
     */
    void brainDidLoad();


    /**
     * Called from the script side through NKCBrainContext.restartApp(); the implementation decides
     * how the restart happens.
     */
    void restartApp();
}
