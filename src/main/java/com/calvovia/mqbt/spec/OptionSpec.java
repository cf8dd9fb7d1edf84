/*
 * Holds a named option with a list of value strings, a size and a one-character code, with string
 * conversion showing only the name.
 */
package com.calvovia.mqbt.spec;

public class OptionSpec {

	private String name;
	private String[] values;
	private char code;
	private int size;
	
	public OptionSpec(String name, 
                    String[] values, 
                    int size) {
		this.name = name.trim();
		this.values = values;
		this.size = size;
        // Without a code argument the code is 'N'.
        this.code = 'N';
	}

    public OptionSpec(String name,
                      String[] values,
                      int size,
                      String code) {
        this.name = name.trim();
        this.values = values;
        this.size = size;
        // The code string must be non-empty or charAt throws; only its first character is kept, so
        // "Yes" gives 'Y'.
        this.code = code.charAt(0);
    }

	@Override
	public String toString() {
		return this.name;
	}
	
	public String getName() {
		return name;
	}
	
	public String[] getValues() {
		return values;
	}

    public char getCode() {
        return this.code;
    }

	public int getSize() {
		return size;
	}
}
