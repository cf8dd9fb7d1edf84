/*
 * Describes one named queue setting with a type plus display and validation attributes, and its
 * string conversion shows only the name. Four constructors fill different subsets of fields, and
 * any field a constructor skips keeps its Java default: null for strings, 0 for numbers, false for
 * flags. Integer flag arguments become booleans, with any non-zero value meaning true.
 */
package com.calvovia.mqbt.spec;

public class QueueSpec {

	private String name;
	private int type;
	private int depth;
	private String description;
    private String label;
    private String hint;
    private String example;
	private boolean required;
	private boolean visible;
	private boolean defaultOn;
	private int minimum;
	private boolean mandatory;
	private int maximum;
	private int step;
	private int precision;
    private String unit;
	private String format;
	private String group;
	private String category;
	private int order;
	
	/**
	 * Sets every field except description, label, hint and example. Each string argument must be
	 * non-null since it is trimmed; for example, visible 2 gives true and 0 gives false.
	 */
	public QueueSpec(String name, 
						int type, 
						int depth, 
						int visible,
                        int defaultOn,
						int required,
						int minimum,
						int mandatory, 
						int maximum,
						int step,
						int precision,
						String unit,
						String format,
						String group, 
						String category,
						int order) {
		this.name 			= name.trim();			
		this.type 			= type;	
		this.depth 			= depth;
		this.visible 		= (visible != 0) ? true : false;
		this.defaultOn 	= (defaultOn != 0) ? true : false;
		this.required 	= (required != 0) ? true : false;
		this.minimum 		= minimum;
		this.mandatory 	= (mandatory != 0) ? true : false;
		this.maximum 		= maximum;
		this.step 			= step;
		this.precision 	= precision;
		this.unit           = unit.trim();
		this.format 		= format.trim();
		this.group 			= group.trim();
		this.category 	    = category.trim();
		this.order 			= order;
	}

    /**
     * Sets only name, type, description and the two flags, so, for example, getUnit returns null
     * and getMaximum returns 0.
     */
    public QueueSpec(String name,
                     int type,
                     String description,
                     int visible,
                     int defaultOn) {
        this.name 			= name.trim();
        this.type 			= type;
        this.description    = description.trim();
        this.visible 		= (visible != 0) ? true : false;
        this.defaultOn 	= (defaultOn != 0) ? true : false;
    }

    /**
     * Visibility is always false here whatever the caller wants, while the label, hint and example
     * are trimmed and must be non-null.
     */
    public QueueSpec(String name,
                          int type,
                          String label,
                          String hint,
                          String example,
                          int defaultOn) {
        this.name 			= name.trim();
        this.type 			= type;
        this.label          = label.trim();
        this.hint           = hint.trim();
        this.example        = example.trim();
        this.visible 		= false;
        this.defaultOn 	= (defaultOn != 0) ? true : false;
    }

    /**
     * Sets only name, type and defaultOn, with visibility false and every other field at its
     * default.
     */
    public QueueSpec(String name,
                     int type,
                     int defaultOn) {
        this.name 			= name.trim();
        this.type 			= type;
        this.visible 		= false;
        this.defaultOn = (defaultOn != 0) ? true : false;
    }

    @Override
	public String toString() {
		return this.name;
	}
	
	public String getName() {
		return name;
	}
	
	public int getType() {
		return type;
	}
	
	public int getDepth() {
		return depth;
	}
	
	public String getDescription() {
		return description;
	}

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    public String getExample() {
        return example;
    }

	public boolean isRequired() {
		return required;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isDefaultOn() {
		return defaultOn;
	}
	
	public int getMinimum() {
		return minimum;
	}
	
	public boolean isMandatory() {
		return mandatory;
	}
	
	public int getMaximum() {
		return maximum;
	}
	
	public int getStep() {
		return step;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public String getUnit() {
		return unit;
	}

	public String getFormat() {
		return format;
	}
	
	public String getGroup() {
		return group;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getOrder() {
		return order;
	}
}
