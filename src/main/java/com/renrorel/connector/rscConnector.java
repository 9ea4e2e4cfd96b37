/*
 * Gives connectors a parser slot and default operations that throw. A subclass then overrides only
 * the operations its system supports, plus initialize, which stays abstract.
 */
package com.renrorel.connector;

import com.renrorel.entry.Entry;
import com.renrorel.parser.rspParser;

import java.util.Vector;

/**
 * Base of the connectors; an operation a connector does not override is not supported by it.
 */
public abstract class rscConnector implements rscConnectorInterface {

    protected rspParser parser;

    public void setParser(rspParser parser) {
	this.parser = parser;
    }

    /**
     * Builds the error but does not throw it; for example, "findEntries is not supported by
     * com.renrorel.connector.rscStreamConnector".
     */
    protected Exception unsupported(String operation) {
	return (new Exception(operation + " is not supported by " + getClass().getName()));
    }

    public Entry getNextEntry() throws Exception {
	throw unsupported("getNextEntry");
    }

    public void putEntry(Entry e) throws Exception {
	throw unsupported("putEntry");
    }

    public Vector findEntries(String attribute, Object value) throws Exception {
	throw unsupported("findEntries");
    }

    public void modEntry(Entry e, String attribute) throws Exception {
	throw unsupported("modEntry");
    }

    public void deleteEntry(Entry e, String attribute) throws Exception {
	throw unsupported("deleteEntry");
    }

    /**
     * Does nothing by default; connectors that hold a connection or a file close it here.
     */
    public void terminate() {
    }

}
