package com.cydabex;

import android.content.Context;

/**
 * Base of the services that LXSystemUtil.makeServiceObject builds with its context.
 */
public class LXBaseService {
    /**
     * The context the factory passed in, kept for subclasses.
     */
    protected Context _context;

    public LXBaseService(Context context) {
        _context = context;
    }
}
