package com.calvovia.mqbt.settings;

/**
 * Splits one ini line into tokens; everything from the first '#' on is ignored.
 */
class IniLine
{
  private String text;
  private int position;
  private int commentStart;

  IniLine(String text)
  {
    this.text = text;
    this.position = 0;
    // Character code 35 is '#'. A value containing one is cut there, so "pw = ab#c" yields "ab".
    this.commentStart = text.indexOf(35);
    if (this.commentStart == -1)
      this.commentStart = text.length();
  }

  final String nextToken()
  {
    while ((this.position < this.commentStart) && 
      (Character.isWhitespace(this.text.charAt(this.position)))) {
      this.position += 1;
    }
    // '=' is its own token even without spaces, so "key=value" splits into "key", "=", "value".
    if ((this.position < this.commentStart) && (this.text.charAt(this.position) == '=')) {
      this.position += 1;
      return "=";
    }
    int start = this.position;
    while ((this.position < this.commentStart) && 
      (!(Character.isWhitespace(this.text.charAt(this.position)))) && 
      (this.text.charAt(this.position) != '=')) {
      this.position += 1;
    }
    // Returns null when only whitespace is left before the comment.
    return ((start == this.position) ? null : 
      this.text.substring(start, this.position));
  }

  final String remainder()
  {
    // Starts right after the last token; the blanks around the value are dropped.
    return this.text.substring(this.position, this.commentStart).trim();
  }
}
