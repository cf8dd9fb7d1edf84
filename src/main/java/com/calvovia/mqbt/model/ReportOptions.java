package com.calvovia.mqbt.model;

/**
 * What the Report command writes for each message.
 */
public class ReportOptions
{
    // 1 pdf, 2 rtf, 3 html
    public int layout;
    public boolean includeDescriptor;
    public boolean includeData;
    public boolean includeProperties;
    // 'H' hex, 'E' hex with EBCDIC, 'R' by header
    public char dataFormat;
}
