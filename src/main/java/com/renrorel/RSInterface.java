/*
 * The callbacks the program gives the tasks and event handlers it starts: configuration lookups by
 * section and name, null-behaviour settings, logging, and starting further AssemblyLines. RS
 * implements it.
 */
package com.renrorel;

import com.renrorel.entry.Entry;

import java.util.TreeMap;
import java.util.Vector;

/**
 * The program as the tasks and event handlers see it.
 */
public interface RSInterface {

    public TreeMap getTask(String name);

    public TreeMap getScript(String name);

    public TreeMap getConnector(String name);

    public Object getConfiguration(String section);

    public String getNullBehavior();

    public String getNullBehaviorValue();

    public void logmsg(String msg);

    public void dump(Entry e);

    public rsLog openlog(Object owner, String name);

    public rscTask startAL(String name, Vector params) throws Exception;

}
