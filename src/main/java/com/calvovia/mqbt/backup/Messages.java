package com.calvovia.mqbt.backup;

import java.util.ResourceBundle;

/**
 * The message bundle of the backup workers.
 */
class Messages
{
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.calvovia.mqbt.lang/Lang");

    private Messages()
    {
    }

    static String getString(String key)
    {
        return BUNDLE.getString(key);
    }
}
