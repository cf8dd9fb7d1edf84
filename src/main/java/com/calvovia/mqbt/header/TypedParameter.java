/*
 * Pairs a label with a value and one of nine type codes, and turns the code into a localised type
 * name from the resource bundle given at construction.
 */
package com.calvovia.mqbt.header;

import java.util.ResourceBundle;

public class TypedParameter 
{
	/**
	 * Each code has its case in getTypeName. A new type needs a case there too, or
	 * it shows as "[n]".
	 */
	public static final int TYPE_BOOLEAN = 0;
	public static final int TYPE_BYTE = 1;
	public static final int TYPE_BYTE_STRING = 2;
	public static final int TYPE_DOUBLE = 3;
	public static final int TYPE_FLOAT = 4;
	public static final int TYPE_INT = 5;
	public static final int TYPE_LONG = 6;
	public static final int TYPE_SHORT = 7;
	public static final int TYPE_STRING = 8;
	
	private String label = null;
	private Object value = null;
	/**
	 * A parameter built with the one-argument constructor counts as a string until setType is
	 * called.
	 */
	private int type = TYPE_STRING;
	private ResourceBundle bundle;
	
	public TypedParameter(ResourceBundle r)
	{
		bundle = r;
	}
	
	public TypedParameter(String label, Object value, int type, ResourceBundle rb)
	{
		this.label = label;
		this.value = value;
		this.type = type;
		bundle = rb;
	}

	public void setLabel(String label) 
	{
		this.label = label;
	}
	
	public void setValue(Object value) 
	{
		this.value = value;
	}
	
	public void setType(int type) 
	{
		this.type = type;
	}
	
	public String getLabel() 
	{
		return label;
	}
	
	public Object getValue() 
	{
		// For byte strings the stored value must be a byte[], or the cast throws
		// ClassCastException. It is decoded with the JVM default charset, and a null value throws
		// NullPointerException.
		if (type == TYPE_BYTE_STRING)
		{
			byte[] valueBA = (byte[])this.value;
			return new String(valueBA);
		}
		return value;
	}
	
	public String getTypeName() 
	{
		String result = "";
		// A null bundle throws NullPointerException, and a key missing from the bundle throws
		// MissingResourceException.
		switch (type)
		{
			case TYPE_BOOLEAN:
				result = bundle.getString("cb.boolean");
				break;
			case TYPE_BYTE:
				result = bundle.getString("cb.byte");
				break;
			case TYPE_BYTE_STRING:
				result = bundle.getString("cb.bytestring");
				break;
			case TYPE_DOUBLE:
				result = bundle.getString("cb.double");
				break;
			case TYPE_FLOAT:
				result = bundle.getString("cb.float");
				break;
			case TYPE_INT:
				result = bundle.getString("cb.int");
				break;
			case TYPE_LONG:
				result = bundle.getString("cb.long");
				break;
			case TYPE_SHORT:
				result = bundle.getString("cb.short");
				break;
			case TYPE_STRING:
				// The string type uses a key with a different prefix from all the others.
				result = bundle.getString("radio.string");
				break;
			default:
				result = "["+type+"]";
				break;
		}		
		return result;
	}

	public int getType() 
	{
		return type;
	}
}
