/*
 * Holds a named entry with a title, description, position and tag, with string conversion showing
 * only the name.
 */
package com.calvovia.mqbt.spec;

public class EntrySpec {
    
    private String name;
    private String title;
    private String description;
    private int position;
	private String tag;
    
    /**
     * Every string argument must be non-null because trim is called on it; surrounding whitespace
     * is removed before storing.
     */
    public EntrySpec(String name, 
						String title, 
						String description,
						int position,
						String tag) {
        this.name 				= name.trim();
        this.title 			    = title.trim();
        this.description 		= description.trim();
        this.position 			= position;
		this.tag 				= tag.trim();
    }

	@Override
	public String toString() {
		return this.name;
	}
    
    public String getName() {
        return name;
    }
    
    public String getTitle() {
        return title;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getPosition() {
        return position;
    }
}
