/*
 * Keeps an entry's data in two maps. The attributes map's order serves connectors and parsers as
 * their column order; the properties map carries markers such as the delta state.
 */
package com.renrorel.entry;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The data that flows through an AssemblyLine or an event handler: attributes (in the order
 * they were set) and properties.
 */
public class Entry {

    /**
     * Keeps insertion order; setting an existing name again leaves it at its first position.
     */
    private LinkedHashMap attributes = new LinkedHashMap();

    private HashMap properties = new HashMap();

    public Object getObject(String name) {
	return (attributes.get(name));
    }

    public void setAttribute(String name, Object value) {
	attributes.put(name, value);
    }

    public void removeAttribute(String name) {
	attributes.remove(name);
    }

    public String[] getAttributeNames() {
	// Returns a new array, so later changes to the entry do not alter it.
	return ((String[]) attributes.keySet().toArray(new String[0]));
    }

    public Object getProperty(Object name) {
	return (properties.get(name));
    }

    public void setProperty(Object name, Object value) {
	properties.put(name, value);
    }

    public HashMap getProperties() {
	return (properties);
    }

    /** Copies the attributes and properties of another entry into this one */
    public void merge(Entry e) {
	// Where both entries have the same name, the other entry's value wins.
	attributes.putAll(e.attributes);
	properties.putAll(e.properties);
    }

    /**
     * rscDeltaTaskComponent compares this text between runs, so changing its format makes every
     * entry look modified.
     */
    public String toString() {
	return ("Entry " + attributes);
    }

}
