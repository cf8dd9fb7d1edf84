/*
 * Holds one named ini section's key/value strings, with lookups, copies and a Properties view.
 */
package com.calvovia.mqbt.settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class IniSection {
	private String name;
	private HashMap values;
	
	public IniSection(String name) {
		this.name = name;
		this.values = new HashMap();
	}
	
	public void putValue(String key, String data) {
		this.values.put(key, data);
	}
	
	public boolean hasKey(String key) {
		return this.values.containsKey(key);
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Map getValues() {
		// A shallow copy, so callers can change the map without touching this section.
		return (Map)this.values.clone();
	}
	
	public Properties toProperties() {
		Properties props = new Properties();
		props.putAll(this.values);
		return props;
	}

	public String getValue(String key) {
		return (String)this.values.get(key);
	}
	
	public Set getKeys() {
		// Unlike getValues, this is HashMap's live key view; removing keys from it removes entries
		// here.
		return this.values.keySet();
	}
}
