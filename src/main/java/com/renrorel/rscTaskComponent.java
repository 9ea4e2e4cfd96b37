/*
 * Wraps one connector as a step of an AssemblyLine, carries out the step's mode on work entries
 * and counts each outcome in stats. The task builds it, calls initialize before any entry call and
 * close at the end. getnext reads for iterators and add writes. update, lookup and delete first
 * find matches on the linkCriteria attribute, then act on the first match or on the match count.
 * willExecute tests the conditions, trigger runs hook scripts in the task's shared script engine,
 * and handleException turns a failure into the status the task acts on next.
 */
package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.entry.EntryFilter;
import com.renrorel.script.scriptEngine;

import java.util.TreeMap;
import java.util.Vector;

/**
 * One component of an AssemblyLine: a connector used in the mode of the component's type, its
 * conditions and hook scripts.
 */
public class rscTaskComponent {

    public rsStats stats = new rsStats();

    protected rscTask task;

    protected TreeMap config;

    protected rscConnectorInterface connector;

    private String name;

    private int type;

    /**
     * The largest number of matches find accepts before it throws; 10 unless the task sets another
     * through setDuplicateEntryCount.
     */
    private int dupCount = 10;

    /**
     * Only successful reads update it, so once input is exhausted it still holds the last real
     * entry.
     */
    private Entry lastRead;

    public rscTaskComponent(rscTask task, String name, TreeMap config, rscConnectorInterface runtime) throws Exception {
	this.task = task;
	this.name = name;
	this.config = config;
	this.connector = runtime;
	type = rsConstants.getType((String) config.get("type"));
    }

    /**
     * Instantiates the connector named by "class" (else the runtime connector) and initializes it
     * with this component's configuration.
     */
    public void initialize() throws Exception {
	String cls = (String) config.get("class");
	if (cls != null) {
	    // The class needs a public no-argument constructor, and its instance replaces the runtime
	    // connector passed to the constructor.
	    connector = (rscConnectorInterface) Class.forName(cls).getDeclaredConstructor().newInstance();
	}
	if (connector == null) throw new Exception("No connector class for component " + name);
	connector.initialize(config);
    }

    public void close() {
	// A second close does nothing because the first one leaves connector null.
	if (connector != null) connector.terminate();
	connector = null;
    }

    public rsStats getStats() {
	return (stats);
    }

    public String getName() {
	return (name);
    }

    public int getType() {
	return (type);
    }

    public void setDuplicateEntryCount(int count) {
	dupCount = count;
    }

    public Entry getLastReadEntry() {
	return (lastRead);
    }

    /** @return true when the entry matches the component's conditions (always for null) */
    public boolean willExecute(Entry work) throws Exception {
	String matchAny = (String) config.get("matchAny");
	// A matchAny other than "true" (case ignored), including an absent one, means every condition
	// must hold; the filter is built again on each call.
	EntryFilter filter = new EntryFilter((Vector) config.get("conditions"), "true".equalsIgnoreCase(matchAny));
	filter.setScriptEngine(task.getScriptEngine());
	return (filter.match(work));
    }

    public Entry getnext() throws Exception {
	Entry e = connector.getNextEntry();
	if (e != null) {
	    stats.get++;
	    lastRead = e;
	}
	return (e);
    }

    public void add(Entry work) throws Exception {
	connector.putEntry(work);
	stats.add++;
    }

    public void update(Entry work) throws Exception {
	Vector found = find(work);
	// No stored entry carries this link value, so the work entry is written as new and counted as
	// an add.
	if (found.size() == 0) {
	    connector.putEntry(work);
	    stats.add++;
	} else if (equalValues(work, (Entry) found.get(0))) {
	    stats.nochange++;
	} else {
	    // The connector gets the work entry and the link attribute name and finds the target
	    // itself.
	    connector.modEntry(work, linkAttribute());
	    stats.mod++;
	}
    }

    public void lookup(Entry work) throws Exception {
	Vector found = find(work);
	if (found.size() > 0) {
	    // With no match the work entry and stats stay as they were; in the tests id 9 passes
	    // through with empty name and city.
	    work.merge((Entry) found.get(0));
	    stats.lookup++;
	}
    }

    public void delete(Entry work) throws Exception {
	Vector found = find(work);
	if (found.size() > 0) {
	    connector.deleteEntry(work, linkAttribute());
	    // Counted by the number of matches, although deleteEntry is called once with the link
	    // attribute.
	    stats.del += found.size();
	}
    }

    /**
     * Runs a hook script of this component, if configured, with beans work and error.
     */
    public void trigger(String hook, Entry work, Object error) throws Exception {
	Object script = config.get(hook);
	// A key that is present but empty runs nothing; the script name, e.g. line.db.default_error,
	// labels the script in engine messages.
	if (script == null || script.toString().length() == 0) return;

	scriptEngine engine = task.getScriptEngine();
	if (work != null) engine.declareBean("work", work);
	if (error != null) engine.declareBean("error", error);
	engine.exec(script, task.getName() + "." + name + "." + hook);
    }

    /**
     * Logs an error of a stage of this component.
     * 
     * @return what the AssemblyLine does next: the status the default_error hook leaves in
     *         "result" (1 unless it sets one), or 3 (exit) without a hook
     */
    public int handleException(String stage, Exception e, Entry work) throws Exception {
	task.logmsg("[" + name + "] Error in " + stage + ": " + e);
	// The test is on presence: an empty default_error runs nothing in trigger, yet the engine's
	// current status is still returned.
	if (config.get("default_error") == null) return (3);

	trigger("default_error", work, e);
	return (task.getScriptEngine().getExitCode().getStatus());
    }

    private String linkAttribute() throws Exception {
	String attr = (String) config.get("linkCriteria");
	if (attr == null || attr.length() == 0) throw new Exception("No link criteria for component " + name);
	return (attr);
    }

    /** The entries that match the work entry's link criteria value, at most the duplicate count */
    private Vector find(Entry work) throws Exception {
	String attr = linkAttribute();
	Vector found = connector.findEntries(attr, work.getObject(attr));
	// E.g. two rows share city London and the limit is 1: the message reads "2 entries match
	// city=London" and names the 1 allowed.
	if (found.size() > dupCount) throw new Exception(found.size() + " entries match " + attr + "=" + work.getObject(attr) + " in " + name + " (at most " + dupCount + " allowed)");
	return (found);
    }

    private static boolean equalValues(Entry work, Entry found) {
	String names[] = work.getAttributeNames();
	for (int i = 0; i < names.length; i++) {
	    // String.valueOf turns null into "null" on both sides, so an attribute that both entries
	    // lack compares equal.
	    if (!String.valueOf(work.getObject(names[i])).equals(String.valueOf(found.getObject(names[i])))) return (false);
	}
	return (true);
    }

}
