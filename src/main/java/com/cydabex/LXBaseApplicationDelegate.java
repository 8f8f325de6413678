package com.cydabex;

/**
 * A class of the app that uses this SDK, listed in the manifest meta-data
 * com.cydabex.ApplicationDelegate: created and initialised when the application starts, released
 * when it terminates.
 */
public abstract class LXBaseApplicationDelegate {
    /**
     * Listed classes must extend this class directly; a deeper subclass is logged as not a
     * delegate.
     */
    public abstract boolean Initialize();

    public abstract void Release();
}
