/*
 * Parses a semicolon-separated list of name masks, each split at its last '*' into a prefix and a
 * suffix held in two parallel lists, and tests names against them. The constructor fills the lists
 * and then calls updatePattern to build one summary pattern: the single entry's prefix plus '*',
 * or the longest prefix shared by every entry plus '*'. The pattern stays "*" when an entry lacks
 * a prefix. Only the bare "*" sets matchAll. A list with no non-blank entry leaves count at 0, so
 * the pattern stays "*" while matches accepts nothing.
 */
package com.calvovia.mqbt.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class StarTopicFilter
{
	private ArrayList prefixes = new ArrayList();
	private ArrayList suffixes = new ArrayList();
	private boolean matchAll   = false;
	private String  pattern    = "*";
	private int     count      = 1;
	
    public StarTopicFilter(String the_topic_filter)
    {
		if ("*".equals(the_topic_filter))
		{
			matchAll = true;
			return;
		}
    	StringTokenizer str = new StringTokenizer(the_topic_filter, ";");
    	// Blank tokens are skipped below, so count is recomputed from the list once parsing ends.
    	count = str.countTokens();
    	for(int j=0; j<count; j++)
    	{
    		String next = str.nextToken().trim();
    		if (!"".equals(next))
    		{
    			// Splitting at the last '*' turns "A.*.XMITQ" into prefix "A.*." and suffix
    			// ".XMITQ", so an earlier '*' is compared literally.
    			int sidx = next.lastIndexOf('*');
    			if (sidx == 0)
    			{
    				prefixes.add(null);
    				suffixes.add(next.substring(1));
    			}
    			else if (sidx == -1)
    			{
    				prefixes.add(next);
    				suffixes.add(null);
    			}
    			else if (sidx == (next.length() - 1))
    			{
    				prefixes.add(next.substring(0, sidx));
    				suffixes.add(null);
    			}
    			else
    			{
    				prefixes.add(next.substring(0, sidx));
        			suffixes.add(next.substring(sidx + 1));
    			}
    		}
    	}
    	count = prefixes.size();
    	
    	updatePattern();
    }
    
    private void updatePattern()
    {
    	if (count == 1)
    	{
    		// An entry with a leading '*' ("*.XMITQ") has no prefix, so it asks for all names.
    		pattern = (prefixes.get(0) == null) ? "*" : (String)prefixes.get(0) + "*";
    	}
    	else
    	{
    		boolean all           = true;
    		// Starting value for the search for the shortest non-null prefix, which bounds the
    		// scan of shared characters.
    		int     shortest_len  = 999;
    		int     shortest_idx  = -1;
    		
        	for(int j=0; j<count; j++)
        	{
        		if (prefixes.get(j) == null)
        		{
        			all = false;
        		}
        		else
        		{
            		if (((String)prefixes.get(j)).length() < shortest_len)
            		{
            			shortest_len = ((String)prefixes.get(j)).length(); 
            			shortest_idx = j;
            		}
        		}
        	}
        	
        	// look for common prefix to all topic filters
        	if (all && count > 0)
        	{
        		StringBuffer common = new StringBuffer();
            	boolean      same   = true;
            	String       good_one = (String)prefixes.get(shortest_idx);
            	int          length   = good_one.length();
            	char         letter   = '.';
            	
            	// After the first differing offset, same stays false and nothing more is appended;
            	// "SYSTEM.*;SYS.ADMIN.*" compares "SYSTEM." with "SYS.ADMIN." and gives "SYS*".
            	for(int j=0; j<length; j++)
            	{
            		// are all chars same at this offset
            		if (same)
            		{
            			letter = good_one.charAt(j);
        	    		for(int k=0; k<count; k++)
        	    		{
        	    			if (j >= ((String)prefixes.get(k)).length()  || (letter != ((String)prefixes.get(k)).charAt(j)))
        	    			{
        	    				same = false;
        	    				continue;
        	    			}
        	    		}
        	    		if (same)
        	    		{
        	    			common.append(letter);
        	    		}
            		}
            	}
            	pattern = common.toString() + "*";
        	}
    	}
    }

    public boolean matches(String theTopic) 
    {
    	if (matchAll)
    	{
    		return true;
    	}
    	
    	String prefix = null;
    	String suffix = null;
    	
    	// Entries are tried in order and the first that fits returns true; an empty list falls
    	// through to false.
    	for(int i=0; i<count; i++)
    	{
    		prefix = (String)prefixes.get(i);
    		suffix = (String)suffixes.get(i);
    		if (((prefix != null) && (suffix != null)))
    		{
    			if (theTopic.startsWith(prefix) && (theTopic.endsWith(suffix)))
    			{
    				return true;
    			}
    		}
    		else
    		{
    			// An entry with a leading '*' has no prefix, so only its suffix is checked.
    			if ((prefix == null) && (theTopic.endsWith(suffix)))
    			{
    				return true;
    			}
    			
    			if ((suffix == null) && (theTopic.startsWith(prefix)))
    			{
    				return true;
    			}
    		}
    	}
    	return false;
    }

	public int getCount() 
    {
    	return count;
    }
	
	public String getPattern()
	{
		return pattern;
	}
}
