package com.cydabex;

import android.content.Context;

/**
 * Base of the plugins that LXSystemUtil.makePluginObject builds with its context and then loads.
 */
public class LXBasePlugin {
    protected Context _context;

    public LXBasePlugin(Context context) {
        _context = context;
    }

    /**
     * A false result makes the factory discard the plugin.
     */
    public boolean loadPlugin() {
        // The default keeps every plugin; a subclass overrides this to refuse loading.
        return true;
    }
}
