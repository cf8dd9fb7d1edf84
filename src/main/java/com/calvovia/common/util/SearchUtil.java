package com.calvovia.common.util;

import com.calvovia.common.data.CodeEntry;

/**
 * Searches lookup tables.
 */
public class SearchUtil
{
    private SearchUtil()
    {
    }

    /**
     * @return the index of the first entry holding code, or -1 when no entry holds it
     */
    public static int indexOfCode(CodeEntry[] entries, int code)
    {
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].getCode() == code)
            {
                return i;
            }
        }
        return -1;
    }
}
