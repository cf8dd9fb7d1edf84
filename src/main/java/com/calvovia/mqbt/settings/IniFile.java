/*
 * Parses an ini file into named sections of key/value strings and serves them by name. The
 * constructor does all the work: it opens the file, starts a global section for lines before any
 * header, switches the current section on each [name] header, and splits key = value lines with
 * IniLine. Blank lines and lines starting with # or ; are skipped. Malformed lines raise
 * IOException carrying the line number.
 */
package com.calvovia.mqbt.settings;

import com.calvovia.mqbt.constants.Constants;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class IniFile
{
  /**
   * Maps section name to IniSection; header names are lowercased, while the global section is
   * keyed by its constant as given.
   */
  private HashMap sections;

  public IniFile(String fileName)
    throws IOException
  {
    this(new File(fileName));
  }

  public IniFile(File file) throws IOException {
    this.sections = new HashMap();

    FileReader fileReader = null;
    LineNumberReader lineReader = null;
    try {
      fileReader = new FileReader(file);
      lineReader = new LineNumberReader(fileReader);
      // lines before the first [section] header belong to the global section
      IniSection currentSection = new IniSection(Constants.GLOBAL_SECTION);
      this.sections.put(Constants.GLOBAL_SECTION, currentSection);

      String line = lineReader.readLine();
      while (line != null) {
        line = line.trim();
        if ((!("".equals(line))) && (!(line.startsWith("#"))) && (!(line.startsWith(";")))) {
          if ((line.startsWith("[")) && (line.endsWith("]"))) {
            // "[ SMTP ]" is stored as "smtp"; a repeated header replaces the earlier section along
            // with its values.
            String sectionName = line.substring(1, line.length() - 1)
              .trim()
              .toLowerCase();
            currentSection = new IniSection(sectionName);
            this.sections.put(sectionName, currentSection);
          } else {
            // A line opening with [ but not closing with ] is a broken header, not a key line.
            if (line.startsWith("[")) {
              throw new IOException("syntax error at line " + 
                lineReader.getLineNumber());
            }

            IniLine iline = new IniLine(line);
            // Keys are lowercased as well; a later duplicate key overwrites the earlier value.
            String keyToken = iline.nextToken().toLowerCase();
            String eqToken = iline.nextToken();
            // Rejects "key value" or a bare "key", where the second token is not = or is null.
            if (!("=".equals(eqToken)))
              throw new IOException("syntax error at line " + 
                lineReader.getLineNumber());
            // The value keeps any further '=': "a = b=c" stores "b=c" under "a".
            currentSection.putValue(keyToken, iline.remainder());
          }
        }

        line = lineReader.readLine();
      }
    } finally {
      if (lineReader != null) {
        lineReader.close();
      }
      if (fileReader != null)
        fileReader.close();
    }
  }

  public Set getSectionSet() {
    HashSet set = new HashSet();
    set.addAll(this.sections.values());
    return set;
  }

  /**
   * Callers must pass the stored lowercase name; unknown names give null.
   */
  public IniSection getSection(String name) {
    return ((IniSection)this.sections.get(name));
  }
}
