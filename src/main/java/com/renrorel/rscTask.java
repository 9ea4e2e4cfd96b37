package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.exceptions.rseAbortAL;
import com.renrorel.exceptions.rseEntryIgnore;
import com.renrorel.exceptions.rseEntrySkipped;
import com.renrorel.exceptions.rseRestartEntry;
import com.renrorel.exceptions.rseSkipTo;
import com.renrorel.function.systemFunctions;
import com.renrorel.script.scriptEngine;
import com.renrorel.util.DebugServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * <DL>
 * <DT><STRONG>The rscTask Class</STRONG>
 * </DT>
 * <DD> Responsible for configuring, and initiating all execution associated with
 * a task. This includes reading the configuration, and initializing objects
 * accordingly. This class is also responsible for scripting.
 * </DD>
 * </DL>
 * 
 */

public class rscTask extends rsMonitor implements TaskInterface {

    private DebugServer debugger;

    private String taskName;

    private rsStats stats = new rsStats();

    private rscConnectorInterface connector;

    private Entry entry;

    private RSInterface parent;

    private TreeMap config; // task configuration

    private rscTaskComponent iterator = null;

    private ArrayList iterators = new ArrayList();

    private int nextIterator = 1; // Index of next iterator to test

    private Hashtable taskParam = new Hashtable(); // Used internally

    private ArrayList connectors = new ArrayList();

    private rsLog log;

    private boolean closeLog = false; // Close log when exiting

    private scriptEngine engine; // Current scripting engine

    private java.io.PrintStream printStream;

    private String logfile;

    private Entry result = null;

    private boolean debugMode = false;
    
    private String nullBehavior;
    
    private String nullBehaviorValue;

    /**
     * Creates a task from the named AssemblyLine configuration of the parent.
     * The runtime parameter may be a work Entry, a connector, or a Vector
     * holding any of these and a log.
     * 
     * @exception Exception If initialization fails (see exception message)
     */

    public rscTask(RSInterface parent, String taskName, Object param, rsLog parentLog) throws Exception {

	this.parent = parent;
	this.log = parentLog;

	// -- eval runtime parameter(s)

	if (param != null) {

	    // Later Vector elements override earlier ones of the same kind. A log given here replaces
	    // parentLog and is never closed by this task.
	    if (param instanceof java.util.Vector) {

		for (int i = 0; i < ((Vector) param).size(); i++) {
		    Object elem = ((Vector) param).elementAt(i);

		    if (elem instanceof Entry) {
			setWork((Entry) elem);
		    }
		    if (elem instanceof rscConnectorInterface) {
			connector = (rscConnectorInterface) elem;
		    }
		    if (elem instanceof rsLog) {
			log = (rsLog) elem;
		    }
		}

	    } else {

		if (param instanceof Entry) {
		    setWork((Entry) param);
		}
		if (param instanceof rscConnectorInterface) {
		    connector = (rscConnectorInterface) param;
		}

	    }

	}

	// -- process the configuration
	config = parent.getTask(taskName);
	if (config == null) throw new Exception("Unable to find configuration for AssemblyLine '" + taskName + "'");
	
	initializeTask(taskName);

    }

    /**
     * Creates a task from an explicitly supplied configuration
     * 
     * @exception Exception If initialization fails (see exception message)
     */

    public rscTask(RSInterface parent, String taskName, TreeMap config) throws Exception {
	this.parent = parent;
	this.config = config;
	// A null log makes initializeTask open the task's own log.
	this.log = null;
	this.initializeTask(taskName);
    }

    /**
     * Creates an uninitialized task
     */

    public rscTask() {
    }

    /** Set a work item to be processed by the task. */

    public void setWork(Entry entry) {
	this.entry = entry;
	// Until an entry is read, getResult returns the caller's entry.
	this.result = entry; // initialize result to entry provided by caller
    }

    /** Set a runtime parameter, which can used by task jobs. */

    public void setParam(String param, Object value) {
	// Keys are stored lower-cased, and getParam lower-cases its argument, so lookups through these
	// two are case-insensitive.
	taskParam.put(param.toLowerCase(), value);
    }

    /** Set a configuration parameter. */

    public void setConfig(String param, Object value) {
	config.put(param, value);
    }

    /**
     * Returns the handle to the master application object (RSInterface). This
     * is an object which controls all task objects, logfiles, etc
     */

    public RSInterface getParent() {
	return (parent);
    }

    /**
     * @return the result of the task
     * @TaskInterface
     */

    public Entry getResult() {
	return (result);
    }

    /**
     * @return the current work entry for the current thread)
     * @TaskInterface
     */

    public Entry getWork() {
	return (entry);
    }

    /** 
     *@return the log file path (for creating additional temp files)
     *@TaskInterface
     */

    public String getLogFilePath() {
	return (log.getLogPath());
    }

    /**
     * @return the value of a task parameter
     * @TaskInterface
     */

    public Object getParam(String param) {
	return (taskParam.get(param.toLowerCase()));
    }

    /**
     * @return the task configuration value of the item (configuration item)
     * 
     * @param config The name of the configuration item to be returned
     */

    public Object getConfig(String config) {
	return (this.config.get(config));
    }

    /**
     * Returns the handle to the scripting engine object. This is an object
     * which provides an intermediary layer between scripts and core functions
     * of the java environment.
     */

    public scriptEngine getScriptEngine() {
	return (engine);
    }

    /**
     * Returns the numbers (in real time) of which items (entries) have been
     * processed by the defined task
     */

    public rsStats getStats() {
	return (stats);
    }

    /**
     * Looks up a connector of this task by name (case-insensitive).
     * 
     * @return the connector, or null if there is none with that name
     * @param name name of connector
     */

    public rscTaskComponent getConnector(String name) {
	rscTaskComponent connect;

	for (int i = 0; i < connectors.size(); i++) {
	    connect = (rscTaskComponent) connectors.get(i);
	    if (connect.getName().compareToIgnoreCase(name) == 0) return (connect);
	}
	return (null);
    }

    /**
     * Returns the connector index number for the name passed in
     * 
     * @exception Exception If connector name does not exist
     * @return connector index number
     */

    public int getConnectorIndex(String name) throws Exception {
	rscTaskComponent connect;

	for (int i = 0; i < connectors.size(); i++) {
	    connect = (rscTaskComponent) connectors.get(i);
	    // The index counts every enabled connector, iterators included, and is what skip-to uses.
	    if (connect.getName().compareToIgnoreCase(name) == 0) return (i);
	}
	throw new Exception("SkipTo: Unknown Connector '" + name + "'");
    }

    /**
     * @return returns the list of connectors of this task
     */

    public ArrayList getConnectors() {
	return (connectors);
    }

    /**
     * @return returns handle to the log object for this task
     */

    public rsLog getLog() {
	return (log);
    }
    
    public String getNullBehavior(){
    	// An unset value or "Default Behavior" defers to the parent.
    	if(this.nullBehavior==null || this.nullBehavior.equals("Default Behavior")) return parent.getNullBehavior(); 
    	return this.nullBehavior;
    }
    
    public String getNullBehaviorValue(){
    	// A null or empty value defers to the parent.
    	if(this.nullBehaviorValue==null || this.nullBehaviorValue.equals("")) return parent.getNullBehaviorValue(); 
    	return this.nullBehaviorValue;
    }

    /**
     * The main executable component for tasks. Sets up the script engine and
     * connectors, runs the prologs, the iteration and the epilog, and saves
     * the task parameters.
     */

    public void run() {
	Exception epilogException = null;

	threadStarted(this, null);

	logmsg("AssemblyLine " + getName() + " started");

	// This check is case-insensitive and can only switch debug mode on, never off.
	if (getConfig("debug") != null && ((String) getConfig("debug")).compareToIgnoreCase("true") == 0) debugMode = true;

	try {

	    // -- Initialize the script engine
	    // -- Populate taskParam from last execution
	    // -- Initialize various system bean environment data

	    initScriptEngine();
	    loadParams((String) config.get("get_history"));
	    taskParam.put("dt_begin", Long.toString(System.currentTimeMillis()));
	    taskParam.put("name", this.getName());

	    // -- Add all of the connectors to the configuration

	    debug("BEGIN Load connectors");
	    loadConnectors();
	    debug("END Load connectors");

	    // -- Declare beans for Connectors so scripts can access them

	    declareConnectorBeans();
	    // After this pair "work" is left undeclared. The prologs declare it again only when a work
	    // entry exists.
	    engine.declareBean("work",new Entry());
	    engine.undeclareBean("work");

	    // -- Enable the debugger if required

	    if (debuggerEnabled()) debugger.debugInit();

	    // -- Initial Prolog (Connectors could NOT be set up yet)

	    runProlog0();

	    // -- Next initialize all of the connectors
	    // -- No statistics added (Not running yet)

	    debug("BEGIN Initialize connectors");
	    initConnectors();
	    debug("END Initialize connectors");

	    // -- Again prolog (connectors are setup NOW)

	    runProlog();

	    // -- The main driver. For each row (task component/etc) ...
	    // -- Read row, pass to next row, etc till completed

	    runTask();

	    // -- Task complete...

	    addStats();

	    // An epilog failure does not abort the task. It is recorded so the exit status and final
	    // messages report "fail".
	    try {
		runEpilog();
	    } catch (Exception e) {
		logmsg("Error in Epilog: " + e);
		epilogException = e;
		stats.exception(epilogException);
		stats.err();

	    }

	    // Error fields are removed on success so the history file does not carry them forward from
	    // the values loadParams restored.
	    taskParam.put("dt_end", Long.toString(System.currentTimeMillis()));
	    taskParam.put("exit_status", epilogException == null ? "ok" : "fail");
	    if (epilogException != null) {
		taskParam.put("ex_class", epilogException.getClass());
		taskParam.put("ex_message", String.valueOf(epilogException.getMessage()));
	    } else {
		taskParam.remove("ex_message");
		taskParam.remove("ex_class");
	    }

	    saveParams((String) config.get("set_history"));
	    disableDebug();
	    close();

	}

	// -- global exception goes here

	catch (Exception e) {
	    e.printStackTrace(log.getOut());

	    stats.exception(e);
	    stats.err();

	    addStats();
	    // Even after a failure the epilog runs, with its own errors only logged.
	    try {
		runEpilog();
	    } catch (Exception el) {
		logmsg("Error in Epilog (while processing error): " + el);
	    }
	    close();
	    // Hashtable rejects null values, so a null exception message is kept as the text "null".
	    try {
		taskParam.put("exit_status", "fail");
		taskParam.put("ex_class", e.getClass());
		taskParam.put("ex_message", String.valueOf(e.getMessage()));
	    } catch (Exception ed) {
	    }
	    saveParams((String) config.get("set_history"));
	    logmsg(e.toString());
	    parent.logmsg("ERROR> AssemblyLine " + getName() + " failed because " + e.getMessage());

	    if (printStream != null) printStream.close();

	    disableDebug(e);
	    if (closeLog && log != null) {
		log.close();
		log = null;
	    }
	    threadStopped(this, null, e);
	    return;
	}

	if (epilogException != null) {

	    parent.logmsg("ERROR> AssemblyLine " + getName() + " failed because " + epilogException.getMessage());
	    logmsg("AssemblyLine " + getName() + " failed because " + epilogException.getMessage());

	} else {
	    parent.logmsg("AssemblyLine " + getName() + " Terminated Successfully (" + stats.err + " errors)");

	    logmsg("AssemblyLine " + getName() + " terminated successfully");

	}

	if (printStream != null) {
	    printStream.close();
	    printStream = null;
	}

	// The log is closed only when this task opened it itself (see initializeTask).
	if (closeLog && log != null) {
	    log.close();
	    log = null;
	}

	threadStopped(this, null, epilogException);
    }

    /**
     * Cleanup task resources
     */

    public void close() {
	if (iterator != null) { // FREE iterator
	    iterator.close();
	}
	iterator = null;

	if (connectors != null) { // FREE connectors
	    for (int i = 0; i < connectors.size(); i++) {
		((rscTaskComponent) connectors.get(i)).close(); // XXX: Closed twice for
								      // iterator????
	    }
	    connectors.clear();
	}
	// After close the connector list is gone, so the task cannot be run again.
	connectors = null;

	// -- Terminate the runtime provided connector

	if (connector != null) connector.terminate();
	connector = null;

	// -- Close the scripting engine

	if (engine != null) engine.terminate();
	engine = null;

	return;
    }

    /**
     * Finalize task resources (once task is no longer needed)
     */

    public void terminate() {

	close();

	if (closeLog && log != null) log.close();
	log = null;

	// Statistics and configuration are dropped, so the task cannot be reused afterwards.
	stats = null;
	config = null;

	return;
    }

    /**
     * Obtains the configuration for each item in the task and setups up the
     * appropriate connection
     * 
     * @exception Exception If initialization fails (see exception message)
     */

    public void loadConnectors() throws Exception {
	String componentName = null;
	rscTaskComponent item;
	// Overridden by "findreturncount"; a value that is not a number aborts loading.
	int nDupEntryCount = 10; // Default number of entries (duplicates) add
					   // before exception occurs
	String findReturnCount = (String) getConfig("findreturncount");

	if (findReturnCount != null && findReturnCount.length() > 0) {
	    try {
		nDupEntryCount = Integer.parseInt(findReturnCount);
	    } catch (Exception e) {
		throw new Exception("Bad number for Max Duplicate entries returned: " + e.toString());
	    }
	}

	// -- Load the components

	Vector compList = (Vector) this.config.get("componentlist");
	TreeMap components = (TreeMap) this.config.get("components");

	try {
	    // The order of "componentlist" is the order of the chain and of connector indexes.
	    // Disabled components are left out entirely, so skip-to cannot name them.
	    for (int lx = 0; lx < compList.size(); lx++) {

		debug("\tLoad: " + compList.get(lx));
		TreeMap cData =  (TreeMap) components.get(compList.get(lx));
		if(cData==null){
		    throw new Exception("No config entry for taskcomponent: " + compList.get(lx));
		}
		
		componentName = (String) compList.get(lx);
		
		String enabled = (String)cData.get("enabled");
		if(enabled!=null && enabled.equalsIgnoreCase("false")){
		    logmsg("AssemblyLine component '" + compList.get(lx) + "' disabled by configuration");
		    continue;
		}
		
		int itype = rsConstants.getType((String) cData.get("type"));

		// -- Type 0 is an iterator (delta-enabled or plain), type 6 a script component

		if (itype == 0 && rscDeltaTaskComponent.deltaEnabled(cData )) {
		    item = new rscDeltaTaskComponent(this, (String) compList.get(lx), cData, connector);
		} else if (itype == 6) {
		    item = new rscScriptComponent(this, (String) compList.get(lx), cData, connector);
		} else {
		    item = new rscTaskComponent(this, (String) compList.get(lx), cData, connector);
		}

		// -- Set the max number of "get duplicates" for ALL connectors
		// XXX: Isn't needed for script component, but allows it to run
		
		item.setDuplicateEntryCount(nDupEntryCount);

		connectors.add(item);

		// -- Load iterator(s).

		if (itype == 0) {
		    iterators.add(item);
		    // The first type-0 component becomes the initial iterator.
		    if (iterator == null) iterator = item;
		}

	    }

	} catch (Exception e) {
	    // On any load failure the connectors loaded so far are closed, and the error is wrapped
	    // with the component name.
	    e.printStackTrace(this.log.getOut());
	    this.close();
	    throw new Exception("rscTask initialize: " + componentName + ":" + e.toString());
	}
    }

    /**
     * Each connector in the connectors list is initialized. Errors are passed
     * to the connector's exception handling.
     * 
     * @exception Exception If initialize on any one connector fails and its
     * handler requests exit (see exception message)
     */

    public void initConnectors() throws Exception {
	for (int lx = 0; lx < connectors.size(); lx++) {
	    rscTaskComponent item = (rscTaskComponent) connectors.get(lx);
	    debug("\tInitialize: " + item.getName());
	    
	    try {
		item.initialize();
		
	    } catch (Exception e) {
		// Only a handler result of 3 aborts initialization; otherwise the remaining connectors are
		// still initialized.
		if(item.handleException("initialize", e, null) == 3)
	            throw e;
	    }
	}

    }

    /**
     * Main task driver. Reads entries from the iterator(s) and passes each
     * entry through the non-iterator connectors in their configured order.
     * Without an iterator, a single pass is run on the work entry.
     */

    public void runTask() throws Exception {
	Entry entry = null;
	// Set when the task has no iterator, so one pass runs on the work entry or on an empty Entry.
	boolean runOne = false; // Set true if only one iteration (-script run
				  // mode)

	stats.start();

	if (iterator == null) {
	    runOne = true;
	    logmsg("No iterator in AssemblyLine: will run single pass only");
	}

	int entries = 0;

	logmsg("BEGIN Iteration");
	int verbose = parseIntParam("verbose");
	int maxerr = parseIntParam("maxerr");
	int maxrec = parseIntParam("maxread");
	int skipToConnector = 0;

	logmsg("Interval=" + verbose + ", MaxErrors=" + maxerr + ", MaxRead=" + maxrec);

	Exception ex = new Exception("Unspecified exception");
	boolean restart = false;
	int nextAction = 0;
	String stage = "";

	for (;;) {

	    // In single-pass mode the second time round ends the loop, leaving the processed entry as
	    // the task result.
	    if (runOne && entry != null) {
		result = entry;
		break;
	    }

	    entry = null;
	    skipToConnector = 0;
	    nextAction = 0;

	    // The limit is exceeded, not reached. With maxerr 5 the loop stops before the pass after
	    // the 6th error. 0 disables the check.
	    if (maxerr > 0 && stats.err > maxerr) {
		logmsg("Task specified maximum number of errors encountered: " + maxerr);
		break;
	    }

	    // Only successful reads increment entries, so with maxread 100 the loop ends after 100
	    // entries.
	    if (maxrec > 0 && entries >= maxrec) {
		logmsg("END after reaching maximum number of entries to read: " + maxrec);
		break;
	    }

	    if (!runOne) {

		try {

		    stage = "get"; // Stage for errors in the 'get' operation
		    if (debuggerEnabled()) debugger.switchTo(iterator.getName());
		    debugBreak("Call " + iterator.getName());

		    // A runtime-supplied work entry is consumed on the first pass only. Clearing
		    // this.entry makes every later pass read from the iterator.
		    if (entry == null && this.entry != null) {
			logmsg("Using runtime provided entry as working entry (first pass only)");
			entry = this.entry;
			this.entry = null;
		    } else if (restart) {
			restart = false;
			entry = iterator.getLastReadEntry();
		    } else if (iterator.willExecute(null)) {
			entry = iterator.getnext();
		    }

		    // If aquiring data finished switch to next iterator

		    while (entry == null && nextIterator < iterators.size()) {
			iterator = (rscTaskComponent) iterators.get(nextIterator++);
			logmsg("Switching to iterator: " + iterator.getName());
			if (iterator.willExecute(null)) {
			    entry = iterator.getnext();
			}
		    }

		    if (entry == null) {
			logmsg("END of iteration");
			break;
		    }

		    result = entry;

		    if (iterator != null) {
			stage = "default";
			iterator.trigger("default_ok", entry, null);
		    }

		    entries++;

		} catch (rseEntrySkipped entrySkipped) {
		    iterator.stats.skip();
		    continue;
		} catch (rseEntryIgnore entryIgnore) {
		    iterator.stats.ignore();
		} catch (rseRestartEntry restartEntry) {
		    restart = true;
		    logmsg("Restarting entry from iterator (potential loop)");
		    continue;
		} catch (rseSkipTo skipTo) {
		    debug("Skip To: " + skipTo.getMessage());
		    skipToConnector = getConnectorIndex(skipTo.getMessage());
		    if (entry == null) entry = new Entry();
		} catch (rseAbortAL abortAL) {
		    logmsg("Abort AL requested: " + abortAL);
		    throw abortAL;
		} catch (Exception e) {
		    ex = e;
		    iterator.stats.err();
		    stats.err();

		    try {
			nextAction = iterator.handleException(stage, e, entry);
		    } catch (rseSkipTo skipTo) {
			debug("Skip To: " + skipTo.getMessage());
			skipToConnector = getConnectorIndex(skipTo.getMessage());
			if (entry == null) entry = new Entry();
		    }

		}

		// nextAction comes from handleException. 2 drops the entry, 3 rethrows the saved
		// exception, and any other value lets the entry continue into the chain. If that entry is
		// still null, the check below ends the iteration.
		switch (nextAction) {
		    case 0:
			break;
		    case 2: // skip entry
			continue;
		    case 3: // exit on error
			throw ex;
		    default: // ignore
		}

	    } else
		// XXX: ONE PASS ONLY

	    {
		entry = this.entry;
		if (entry == null) entry = new Entry();
	    }

	    if (entry == null) break;

	    // With verbose 100, progress is logged at 100, 200 and so on. The entries > 1 test
	    // suppresses a message after the first entry when verbose is 1.
	    if (verbose > 0 && entries % verbose == 0 && entries > 1) {

		parent.logmsg(getName() + ": " + entries + " entries processed ...");

		logmsg(entries + " entries processed ...");
	    }

	    // -- Loop through the non-iterator connectors ...
	    // -- loop through the chain ...

	    for (int lx = skipToConnector; lx < connectors.size(); lx++) {
		rscTaskComponent item = (rscTaskComponent) connectors.get(lx);
		if (item.getType() == 0) continue;

		if (debuggerEnabled()) {
		    debugger.switchTo(item.getName());
		    debugBreak("Call " + item.getName());
		}

		try {
		    if (item.willExecute(entry)) {

			switch (item.getType()) {
			    case 0:
				continue;
			    case 1:
				stage = "update";
				item.update(entry);
				break;
			    case 2:
				stage = "lookup";
				item.lookup(entry);
				break;
			    case 3:
				stage = "delete";
				item.delete(entry);
				break;
			    case 4:
				stage = "addonly";
				item.add(entry);
				break;
			    case 6:
				stage = "script";
				item.add(entry);
				break;

			}

			stage = "default";
			item.trigger("default_ok", entry, null);

		    }

		} catch (rseRestartEntry restartEntry) {
		    restart = true;
		    // Setting lx past the end stops the connector chain for this entry. Because restart is
		    // now true, the next pass re-reads the iterator's last entry instead of fetching a new
		    // one.
		    lx = connectors.size() + 1;
		    entry = null;
		} catch (rseEntryIgnore entryIgnore) {
		    item.stats.ignore();
		} catch (rseEntrySkipped entrySkipped) {
		    item.stats.skip();
		    lx = connectors.size() + 1;
		} catch (rseSkipTo skipTo) {
		    debug("Skip To: " + skipTo.getMessage());
		    // The minus one offsets the loop's lx++, so the chain resumes exactly at the named
		    // connector. The target may lie before the current one.
		    lx = getConnectorIndex(skipTo.getMessage()) - 1;
		} catch (rseAbortAL abortAL) {
		    logmsg("Abort AL requested: " + abortAL);
		    throw abortAL;
		} catch (Exception e) {

		    item.stats.err();
		    stats.err();

		    try {
			// Results with no case here (such as 1) continue with the next connector.
			switch (item.handleException(stage, e, entry)) {
			    case 0:
				break;
			    case 2: // skip entry
				lx = connectors.size() + 1;
				break;
			    case 3: // exit on error
				throw e;
			}
		    } catch (rseSkipTo skipTo) {
			debug("Skip To: " + skipTo.getMessage());
			lx = getConnectorIndex(skipTo.getMessage()) - 1;
		    }

		}
	    }

	}

    }

    /**
     * Logs a message to the logfile
     */

    public void logmsg(Object msg) {
	log.logmsg(msg.toString());
    }

    /**
     * Logs a message to the logfile when debug mode is on
     */

    public void debug(Object msg) {
	if(debugMode) log.logmsg(msg.toString());
    }

    /**
     * Set centralized RS Monitor message for this task
     */

    public void logmonitor(String log) {
	setMonitorMessage(this, log);
    }

    /**
     * dumps a message to the logfile
     */

    public void dumpEntry(Entry c) {
	log.dump(c);
    }

    /**
     * Closes code associated with the system debugger (noop if not active)
     */

    public void disableDebug() {
	try {
	    if (debugger != null) debugger.debugClose(getName());
	} catch (Exception e) {
	}
    }

    public void disableDebug(Object lastExit) {
	try {
	    if (debugger != null) {
		debugMsg(lastExit);
		debugger.debugClose(getName());
	    }
	} catch (Exception e) {
	}
    }

    /**
     * Opens a connection to the system debugger
     */

    public boolean enableDebug() {
	return (enableDebug(-1));
    }

    public boolean enableDebug(int port) {

	if (debugger == null) {
	    debugger = new DebugServer(getName());
	}

	// An already connected debugger is reused. Engine, log and task are wired only after a
	// successful connect.
	if (debugger.isConnected()) return (true);

	boolean connected = debugger.debugConnect(port);

	if (connected) {
	    debugger.setScriptEngine(getScriptEngine());
	    debugger.setLog(getLog());
	    debugger.setTask(this);
	}

	return (connected);
    }

    /**
     * Indicates if the system debugger is currently enabled
     */

    public boolean debuggerEnabled() {
	// True only while a debugger exists and is connected.
	if (debugger == null) return (false);
	if (debugger.isConnected()) return (true);
	return (false);
    }

    public void debugMsg(Object msg) throws Exception {
	if (debugger != null) debugger.debugMsg(msg);
    }

    public void debugBreak(Object msg) throws Exception {
	if (debugger != null) debugger.debugBreak(msg);
    }

    /**
     * Designed for called from within a script. Retrieves a script from the
     * script library (which is part of the configuration, and hence should be
     * called only once upon startup).
     * 
     * @param script Configuration reference of the script to be loaded.
     */

    public void loadScript(String script, boolean explicit) throws Exception {
	TreeMap cfg = parent.getScript(script);
	if (cfg == null) throw new Exception("No such script: " + script);

	String language = (String) cfg.get("scriptEngine");
	String value = null;

	// Scripts written for another language are skipped. A library script that is not requested
	// explicitly also needs autoInclude "true".
	if (language != null && language.compareToIgnoreCase(engine.getLanguage()) == 0) {
	    if (!explicit) {
		value = (String) cfg.get("autoInclude");
		if (value == null || value.compareToIgnoreCase("true") != 0) {
		    debug(">> Skipping script " + script + " (autoInclude != true)");
		    return;
		}
	    }

	    value = (String) cfg.get("script");
	    if (value == null) {
		debug(">> Info " + script + " (no 'script' attribute defined)");
	    }

	    // ---- load from file or URL

	    String includeFiles = (String) cfg.get("includeFiles");
	    // Included files run before the script's own body.
	    if (includeFiles != null && includeFiles.length() > 0) {
		includeScript(includeFiles);
	    }

	    if (value != null) {
		debug(">> Loading: " + script);
		engine.exec(value);
	    }

	} else {
	    debug(">> Skipping script " + script + " (different language)");
	}
    }

    protected void initScriptEngine() throws Exception {
	engine = new scriptEngine((String) getConfig("scriptEngine"));

	engine.declareStaticBean("task", this);
	engine.declareStaticBean("main", parent, RSInterface.class);

	systemFunctions.declareUserFunctions(engine);

	autoIncludeScripts();

	if (debuggerEnabled()) {
	    debugger.setScriptEngine(engine);
	}
    }

    private void initializeTask(String taskName) throws Exception {

	setName(taskName);

	String debugstr = (String) config.get("debug");

	if (debugstr != null && debugstr.equals("true")) {
	    debugMode = true;
	} else {
	    debugMode = false;
	}

	// A task without a log from its caller opens its own and takes ownership of closing it.
	if (this.log == null) {
	    log = parent.openlog(this, getName());
	    closeLog = true;
	}
	
	nullBehavior = (String)config.get("nullBehavior");
	nullBehaviorValue = (String)config.get("nullBehaviorValue");
	
	RS.showLogHeader(this.log);

    }

    private void addStats() {
	try {
	    logmsg("BEGIN Connector Statistics");
	    // Script components have no statistics and are left out of the totals. Errors here are
	    // only logged, so the epilog still runs.
	    for (int i = 0; i < connectors.size(); i++) {
		rscTaskComponent c = (rscTaskComponent) connectors.get(i);
		String text;
		if (c instanceof rscScriptComponent) {
		    text = " (no statistics for script component)";
		} else {
		    rsStats st = c.getStats();
		    this.stats.addStats(st);
		    text = " get:" + st.get + ", skip:" + st.skip + ", ignore:" + st.ignore + ", add:" + st.add + ", modify:" + st.mod + ", delete:" + st.del + ", nochange:" + st.nochange + ", lookup:" + st.lookup + ", error:" + st.err;
		}

		logmsg(c.getName() + text);
	    }
	} catch (Exception ex) {
	    logmsg("ERROR: " + ex);
	}
	logmsg("END Connector Statistics");
    }

    private void loadParams(String file) {
	// A null, empty or "(none)" file name disables restoring. saveParams applies the same rule.
	if (file == null) return;
	if (file.compareTo("(none)") == 0) return;
	if (file.length() < 1) return;

	String text = null;

	try {
	    BufferedReader r = new BufferedReader(new FileReader(file));

	    // Each line is "key:value", split at the first colon, so the value may itself contain
	    // colons. For example, "dt_end:123" gives key dt_end and value 123. Lines with no colon or
	    // a leading colon are ignored.
	    for (; (text = r.readLine()) != null;) {
		int x = text.indexOf(":");
		if (x > 0) {
		    taskParam.put(text.substring(0, x), text.substring(x + 1));
		    if (debugMode) {
			logmsg("taskParam <- " + text.substring(0, x) + "=" + text.substring(x + 1));
		    }
		}

	    }
	    r.close();
	} catch (IOException e) {
	    logmsg("Informative: While restoring taskParam: " + e.toString());
	    return;
	}
    }

    private void saveParams(String file) {
	if (file == null) return;
	if (file.compareTo("(none)") == 0) return;
	if (file.length() < 1) return;

	BufferedWriter wr = null;

	try {
	    wr = new BufferedWriter(new FileWriter(file));
	    Enumeration x = taskParam.keys();
	    String key;
	    Object value;

	    while (x.hasMoreElements()) {
		key = (String) x.nextElement();
		value = taskParam.get(key);
		// Every parameter is written through toString with CRLF line ends. Class values are
		// therefore saved as their class description text.
		wr.write(key + ":" + value.toString() + "\r\n");
		if (debugMode) {
		    logmsg("taskParam -> " + key + ":" + value);
		}
	    }

	    wr.flush();
	    wr.close();

	} catch (IOException e) {
	    logmsg("Error while saving taskParam: " + e.toString());
	    try {
		if (wr != null) wr.close();
	    } catch (IOException ec) {
	    }
	    return;
	}
    }

    /**
     * A missing, empty or non-numeric value yields 0, which runTask treats as "no limit".
     */
    private int parseIntParam(String name) {
	String v = (String) getConfig(name);
	if (v != null) {
	    if (v.length() == 0) v = "0";
	    try {
		return (Integer.parseInt(v));
	    } catch (NumberFormatException e) {
		logmsg("Bad number for " + name + " parameter: " + v);
		return (0);
	    }
	}
	return (0);
    }

    private void runProlog0() throws Exception {
	if (getWork() != null) engine.declareBean("work", getWork());
	runScript(this, "prolog0");
    }

    private void runProlog() throws Exception {
	if (getWork() != null) engine.declareBean("work", getWork());
	runScript(this, "prolog");
    }

    private void runEpilog() throws Exception {
	// The epilog binds "work" to the result, which is the last entry read or the caller's entry.
	if (getResult() != null) engine.declareBean("work", getResult());
	runScript(this, "epilog");
    }

    private void declareConnectorBeans() throws Exception {
	rscTaskComponent item;

	for (int lx = 0; lx < connectors.size(); lx++) {
	    item = (rscTaskComponent) connectors.get(lx);
	    // Script components are not exposed to scripts as named beans.
	    if (item instanceof rscScriptComponent) continue;
	    engine.declareStaticBean(item.getName(), item);
	}
    }

    private void runScript(Object parent, String which) throws Exception {
	if (debuggerEnabled()) debugBreak("Script: " + which);
	Object source = config.get(which);

	// An absent or empty script is skipped silently, so every prolog and epilog is optional.
	if (source == null || source.toString().length() == 0) {
	    debug("No script for: " + which);
	    return;
	}

	logmsg("BEGIN: " + which);
	String scriptSource = "";

	try {

	    engine.declareBean("status", stats, stats.getClass());

	    // -- If string
	    if (source instanceof String) scriptSource = (String) source;

	    // -- If vector
	    if (source instanceof Vector) {
		// A Vector source holds script lines, joined with CRLF.
		Vector v = (Vector) source;
		if (v != null && v.size() > 0) {
		    for (int i = 0; i < v.size(); i++) {
			String line = (String) v.get(i);
			scriptSource = scriptSource + line;
			scriptSource = scriptSource + "\r\n";
		    }
		}
	    }

	    debug("Execute: " + which + "\r\n" + scriptSource + "\r\n");

	    engine.exec(scriptSource, this.getName() + "." + which );

	}

	catch (rseAbortAL sa) {
	    throw sa;
	}

	catch (Exception e) {
	    logmsg("Script execution failed: " + e);
	    logmsg("\n" + scriptSource);
	    throw e;
	}

	logmsg("END: " + which);
    }

    private void autoIncludeScripts() throws Exception {

	String value = (String) getConfig("includeGlobalPrologs");
	// Only an explicit value other than "true" disables the library; if the setting is absent, all
	// scripts are included.
	if (value != null && !value.equals("true")) {
	    debug("Include from Script Library disabled by configuration");
	} else {
	    includeAllScripts();
	}

	value = (String) getConfig("includePrologs");
	if (value == null) return;

	// Names listed here are loaded explicitly, which bypasses the autoInclude requirement.
	StringTokenizer t = new StringTokenizer(value, "\r\n");
	while (t.hasMoreTokens()) {
	    loadScript(t.nextToken() , true);
	}
    }

    private void includeAllScripts() throws Exception {
	debug("BEGIN Include Script Library");
	TreeMap cfg = (TreeMap) parent.getConfiguration(fileConfig.C_SCRIPTS);
	if (cfg != null) {
	    Set keys = cfg.keySet();
	    for (Iterator i = keys.iterator(); i.hasNext();) {
		loadScript((String) i.next() ,false );
	    }
	}
	debug("END Include Script Library");
    }

    private void includeScript(String files) throws Exception {
	String script;
	StringTokenizer t = new StringTokenizer(files, "\r\n");

	while (t.hasMoreTokens()) {
	    script = loadFile(t.nextToken());
	    engine.exec(script);
	}
    }

    private String loadFile(String name) throws Exception {
	BufferedReader in = null;
	String text = null;
	StringBuffer script = new StringBuffer();

	// Every name is first tried as a URL. Any failure, including a plain path that is not a URL,
	// falls back to reading a local file.
	try {
	    URL url = new URL(name);
	    URLConnection conn = url.openConnection();
	    debug("  -- Load script from URL: " + url.toString());
	    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	} catch (Exception e) {
	    debug("  -- Not a valid URL try normal file (" + e.toString() + ")");
	}

	if (in == null) {
	    in = new BufferedReader(new FileReader(name));
	}

	// Lines are rejoined with "\n", whatever the source line ends were.
	try {
	    while ((text = in.readLine()) != null) {
		script.append(text);
		script.append("\n");
	    }
	} finally {
	    in.close();
	}
	return (script.toString());
    }

}
