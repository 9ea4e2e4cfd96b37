/*
 * Maps component type names to the numbers used in code, taking each number from the name's index
 * in TYPE_NAMES.
 */
package com.renrorel;

/**
 * Component types of an AssemblyLine, by the numbers rscTask.runTask switches on.
 */
public class rsConstants {

    /**
     * Index 5 has no name, so getType never returns 5.
     */
    public static final String TYPE_NAMES[] = { "iterator", "update", "lookup", "delete", "addonly", null, "script" };

    /**
     * @return the number of a component type name (ignoring case); null is an iterator
     * @exception Exception If the name is no known type
     */
    public static int getType(String name) throws Exception {
	// An unset type counts as an iterator, which is why rscStreamConnector reads its file when no
	// type is given.
	if (name == null) return (0);
	for (int i = 0; i < TYPE_NAMES.length; i++) {
	    if (TYPE_NAMES[i] != null && TYPE_NAMES[i].equalsIgnoreCase(name)) return (i);
	}
	throw new Exception("Unknown component type '" + name + "'");
    }

}
