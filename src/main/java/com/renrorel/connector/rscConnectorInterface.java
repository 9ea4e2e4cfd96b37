/*
 * Lets a task drive any data source through one set of calls. It initializes the connector with
 * the component's settings, then reads, writes, searches, modifies or deletes entries, and finally
 * calls terminate to release it.
 */
package com.renrorel.connector;

import com.renrorel.entry.Entry;

import java.util.TreeMap;
import java.util.Vector;

/**
 * A connector to one system: reads, writes, finds, modifies and deletes entries there.
 */
public interface rscConnectorInterface {

    /**
     * Takes the component's settings map; the connectors shown open their connection or file here.
     */
    public void initialize(TreeMap config) throws Exception;

    /** @return the next entry, or null at the end */
    public Entry getNextEntry() throws Exception;

    public void putEntry(Entry e) throws Exception;

    /** @return the entries whose attribute has the value */
    public Vector findEntries(String attribute, Object value) throws Exception;

    /** Modifies the entries whose attribute has the entry's value of it */
    public void modEntry(Entry e, String attribute) throws Exception;

    /** Deletes the entries whose attribute has the entry's value of it */
    public void deleteEntry(Entry e, String attribute) throws Exception;

    public void terminate();

}
