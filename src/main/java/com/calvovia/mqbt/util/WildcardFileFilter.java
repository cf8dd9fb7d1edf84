/*
 * Filters directory entries by a wildcard name pattern in which '*' stands for any run of
 * characters, compared without regard to case. The constructor compiles the pattern into a list of
 * (operation, operand) pairs. accept then walks that list over the lowercased name with a moving
 * index, and any failed step rejects the name. Subdirectories are always rejected. toString
 * returns the pattern as given, and describe lists the compiled pairs.
 */
package com.calvovia.mqbt.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.Vector;

public class WildcardFileFilter implements FilenameFilter 
{
	String pattern = null;
	/**
	 * Alternates operation and operand: "*.txt" compiles to (find ".txt") (expect nothing), and
	 * "data*" to (expect "data") (find anything).
	 */
	Vector tokens = new Vector();
	
	public WildcardFileFilter(String pattern) 
	{
      this.pattern = pattern;
      // The original case is kept in the field for toString; only the local copy is lowercased for
      // compiling.
      pattern = pattern.toLowerCase();
      
      // essentially remove extra wildcards
      int index = pattern.indexOf("**");
      // Each "**" collapses to one '*', so "a***b" becomes "a*b".
      while (index >= 0) 
      {
         pattern = pattern.substring(0,index+1)+pattern.substring(index+2);
         index = pattern.indexOf("**");
      }
      
      // Returning the delimiters lets each '*' arrive as its own token between the literal runs.
      StringTokenizer st = new StringTokenizer(pattern, "*",true);
      
      String lastToken = null;
      String nextToken;
      while (st.hasMoreTokens()) 
      {
         nextToken = st.nextToken();
         lastToken = nextToken;
         if (nextToken.equals("*")) 
         {
            tokens.addElement(OP_FIND);
            if (st.hasMoreTokens()) 
            {
                nextToken = st.nextToken();
                lastToken = nextToken;
                tokens.addElement(nextToken);
            } 
            else 
            {
                tokens.addElement(OP_ANYTHING);
            }
         } 
         else 
         {
            tokens.addElement(OP_EXPECT);
            tokens.addElement(nextToken);
         }
      }
      // A pattern that does not end in '*' must consume the whole name, so a final expect-nothing
      // pair is added.
      if (!lastToken.equals("*")) 
      {
         tokens.addElement(OP_EXPECT);
         tokens.addElement(OP_NOTHING);
      }
   }

   @Override
   public boolean accept(File dir, String file) 
   {
      // Check if it is a file instead of a subdirectory
      String path = dir.getPath();
      // Adds a separator only when the directory path lacks one, before building the child path
      // for the directory test.
      if (!path.endsWith("/") && !path.endsWith("\\"))
    	  path += File.separator;
      if (new File(path, file).isDirectory()) 
      {
         return false;
      }
      // Check if it matches the pattern
      file = file.toLowerCase();

      boolean matched = true;
      int textIndex = 0;

      String nextTok;
      String nextOp;
      for (int i = 0; i < tokens.size(); i += 2) 
      {
         nextOp = (String)tokens.elementAt(i);
         nextTok = (String)tokens.elementAt(i+1);
         if (nextOp.equals(OP_FIND)) 
         {
            // Identity comparison works because the stored tokens are these same instances, and
            // their new String objects keep a literal run such as "anything" from matching them.
            if (nextTok == OP_ANYTHING) 
            {
	               textIndex = file.length();
	               matched = true;
                   break;
            } 
            else 
            {
               // Takes the first occurrence at or after the current index, or the last one when
               // the name must end here (so "*.txt" matches "a.txt.txt").
               int s = file.indexOf(nextTok, textIndex);
               if ((i + 3 < tokens.size()) && OP_NOTHING == tokens.elementAt(i + 3))
               {
                  s = file.lastIndexOf(nextTok);
               }
               // A not-found result of -1 also fails here, as does a find that lands before the
               // current index.
               if (s < textIndex) 
               {
                  matched = false;
                  break;
               } 
               else 
               {
                  textIndex = s + nextTok.length();
               }
            }
         } 
         else if (nextOp.equals(OP_EXPECT)) 
         {
            if (nextTok == OP_NOTHING) 
            {
                if (textIndex != file.length()) 
                {
                 matched = false;
                }
                break;
            } 
            else 
            {
            // An expected literal must start exactly at the current index.
            if (file.indexOf(nextTok, textIndex) != textIndex) 
            {
               matched = false;
               break;
            }
            textIndex += nextTok.length();
            }
         }
      }
      return matched;
   }

   /**
    * Field initializers run before the constructor body, so these constants are set when the
    * constructor adds them to tokens even though they are declared below it.
    */
   final String OP_FIND = "find";
   final String OP_EXPECT = "expect";
   final String OP_ANYTHING = new String("anything");
   final String OP_NOTHING = new String("nothing");
   
   @Override
   public String toString() 
   {
	   return pattern;
   }
   
   /**
    * Gives the compiled pairs as text; "*.txt" gives "(find .txt) (expect nothing) ".
    */
   public String describe() 
   {
      StringBuffer desc = new StringBuffer();
      for (int i=0; i<tokens.size(); i+=2) 
      {
         desc.append("(").append((String)tokens.elementAt(i)).append(" ");
         desc.append((String)tokens.elementAt(i+1)).append(") ");
      }
      return desc.toString();
   }
}
