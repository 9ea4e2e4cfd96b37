/*
 * Runs the integration server from the command line. main parses the options, loads the
 * configuration through fileConfig.load and starts each named AssemblyLine as an rscTask, then
 * each event handler as a Switchboard or a task, each on its own thread. The RS instance then
 * serves as the RSInterface those threads call back into for configuration sections, settings and
 * logs, all read from one TreeMap of sections. main waits for every started thread and exits with
 * status 1 if any of them could not be started.
 */
package com.renrorel;

import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.switchboard.Switchboard;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The program: loads a configuration, starts the AssemblyLines (-r) and event handlers (-e)
 * named on the command line and waits for them.
 */
public class RS implements RSInterface {

    public static final String USAGE = "usage: java -jar renrorel.jar -c CONFIG [-p PASSWORD] [-debug] [-r ASSEMBLYLINE]... [-e EVENTHANDLER]...";

    /**
     * Top-level sections keyed by the fileConfig.C_ names; each section maps item names to their
     * settings.
     */
    private TreeMap config;

    /**
     * The console log that the program's own messages go to, and the fallback that openlog
     * returns.
     */
    private rsLog log;

    private boolean debug;

    public RS(TreeMap config, boolean debug) throws Exception {
	this.config = config;
	this.debug = debug;
	log = new rsLog(null);
    }

    public static void main(String[] args) throws Exception {
	String file = null, password = null;
	boolean debug = false;
	Vector als = new Vector(), handlers = new Vector();

	// An option that takes a value consumes the next argument. Any other argument, including such
	// an option given last without its value, clears file so that the usage message is printed.
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-debug")) debug = true;
	    else if (i + 1 < args.length && args[i].equals("-c")) file = args[++i];
	    else if (i + 1 < args.length && args[i].equals("-p")) password = args[++i];
	    else if (i + 1 < args.length && args[i].equals("-r")) als.add(args[++i]);
	    else if (i + 1 < args.length && args[i].equals("-e")) handlers.add(args[++i]);
	    else file = null;
	}
	if (file == null || als.size() + handlers.size() == 0) {
	    System.err.println(USAGE);
	    System.exit(1);
	}

	TreeMap cfg = null;
	try {
	    // A missing, unreadable or wrongly decrypted file ends the program here, before anything
	    // has started.
	    cfg = fileConfig.load(file, password);
	} catch (Exception e) {
	    System.err.println("ERROR> " + e.getMessage());
	    System.exit(1);
	}

	RS rs = new RS(cfg, debug);
	showLogHeader(rs.log);
	Vector started = new Vector();
	boolean failed = false;

	// One index runs over both lists. With two AssemblyLines and one handler, i is 0 and 1 for the
	// lines and 2 for handler index 0. A failure to start one is logged, and the rest are still
	// started.
	for (int i = 0; i < als.size() + handlers.size(); i++) {
	    try {
		if (i < als.size()) started.add(rs.startAL((String) als.get(i), new Vector()));
		else started.add(rs.startHandler((String) handlers.get(i - als.size())));
	    } catch (Exception e) {
		rs.logmsg("ERROR> " + e.getMessage());
		failed = true;
	    }
	}

	// Joins every thread that did start, so status 1 for a start failure is only returned after
	// all running work has ended.
	for (int i = 0; i < started.size(); i++) {
	    ((Thread) started.get(i)).join();
	}
	if (failed) System.exit(1);
    }

    /**
     * Starts an event handler of the EventHandlers section by its class: a Switchboard, or a
     * task such as the EventDispatcher.
     */
    public Thread startHandler(String name) throws Exception {
	// getSection returns null both when the EventHandlers section is missing and when it has no
	// such name, so both cases end here.
	TreeMap map = (TreeMap) getSection(fileConfig.C_HANDLERS, name);
	if (map == null) throw new Exception("Unable to find configuration for EventHandler '" + name + "'");

	Class cls = Class.forName((String) map.get("class"));
	// A Switchboard subclass is built with its no-argument constructor, named, given this program
	// as its parent and its settings, and then started. Debug mode turns it on at level 0.
	if (Switchboard.class.isAssignableFrom(cls)) {
	    Switchboard sb = (Switchboard) cls.getDeclaredConstructor().newInstance();
	    sb.setName(name);
	    sb.setParent(this);
	    sb.setConfiguration(new rsConfiguration(map));
	    if (debug) sb.enableDebug(0);
	    sb.start();
	    return (sb);
	}
	// Any other class must be an rscTask subclass with the (RSInterface, String, rsConfiguration)
	// constructor; otherwise the lookup or the cast fails.
	rscTask task = (rscTask) cls.getConstructor(RSInterface.class, String.class, rsConfiguration.class).newInstance(this, name, new rsConfiguration(map));
	if (debug) task.enableDebug();
	task.start();
	return (task);
    }

    /**
     * Returns as soon as the thread is started; a caller that must wait joins it.
     */
    public rscTask startAL(String name, Vector params) throws Exception {
	rscTask task = new rscTask(this, name, params, null);
	if (debug) task.enableDebug();
	task.start();
	return (task);
    }

    public static void showLogHeader(rsLog log) {
	log.logmsg("renrorel data integration server");
	log.logmsg("Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
	log.logmsg("Started " + new Date());
    }

    /**
     * Returns null both when the section is absent and when it has no item of that name.
     */
    private Object getSection(String section, String name) {
	TreeMap map = (TreeMap) config.get(section);
	return (map == null ? null : map.get(name));
    }

    public TreeMap getTask(String name) {
	return ((TreeMap) getSection(fileConfig.C_TASKS, name));
    }

    public TreeMap getScript(String name) {
	return ((TreeMap) getSection(fileConfig.C_SCRIPTS, name));
    }

    public TreeMap getConnector(String name) {
	return ((TreeMap) getSection(fileConfig.C_CONNECTORS, name));
    }

    public Object getConfiguration(String section) {
	return (config.get(section));
    }

    /**
     * Both settings are plain strings in the Settings section and are null when unset.
     */
    public String getNullBehavior() {
	return ((String) getSection(fileConfig.C_SETTINGS, "nullBehavior"));
    }

    public String getNullBehaviorValue() {
	return ((String) getSection(fileConfig.C_SETTINGS, "nullBehaviorValue"));
    }

    public void logmsg(String msg) {
	log.logmsg(msg);
    }

    public void dump(Entry e) {
	log.dump(e);
    }

    /**
     * Opens the log of a task or handler in the log directory; the console when that fails.
     */
    public rsLog openlog(Object owner, String name) {
	// Without a logDirectory setting, logs go to the relative folder "logs"; for example, a task
	// named Sync appends to logs/Sync.log.
	String dir = (String) getSection(fileConfig.C_SETTINGS, "logDirectory");
	try {
	    return (new rsLog(new File(dir == null ? "logs" : dir, name + ".log").getPath()));
	} catch (Exception e) {
	    logmsg("ERROR> Cannot open log " + name + ": " + e);
	    return (log);
	}
    }

}
