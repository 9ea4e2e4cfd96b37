/*
 * Abstract base thread for event handling. setConfiguration must run first: it builds the script
 * engine (exposing this object as "task" and the parent as "main"), runs the auto-include scripts,
 * and opens a log unless one was set. dispatchEvent then runs an optional prolog script and walks
 * the configured actionList, executing each enabled action that matches. Special exceptions thrown
 * during the walk skip, restart, jump or abort it, and the epilog follows. Logging falls back to
 * the parent while no log exists, and close releases the log only when it was opened here.
 */
package com.renrorel.switchboard;

import com.renrorel.RS;
import com.renrorel.RSInterface;
import com.renrorel.VersionInfoInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.exceptions.rseAbortAL;
import com.renrorel.exceptions.rseEntryIgnore;
import com.renrorel.exceptions.rseEntrySkipped;
import com.renrorel.exceptions.rseRestartEntry;
import com.renrorel.exceptions.rseSkipTo;
import com.renrorel.fileConfig;
import com.renrorel.rsLog;
import com.renrorel.script.scriptEngine;
import com.renrorel.util.DebugServer;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 Event Manager which takes an event and makes a decision on what to do with the event.
 Each configured action is matched against the event and the matching actions are executed in sequence.
 */

public abstract class Switchboard extends Thread implements ActionListener, VersionInfoInterface {

  private rsConfiguration
      config;

  private Hashtable
      props;

  private RSInterface
      parent;
  /**
   * Set by exitProcess; close uses it to choose between the error and normal termination messages.
   */
  private Exception
      exitException;
  private scriptEngine
      se;
  private rsLog
      log;
  /**
   * logowner is true only when setConfiguration opened the log itself, so close never closes a log
   * supplied through setLog.
   */
  private boolean
      logowner = false,
      exitRequested = false,
      debugMode = false;
  private DebugServer
      debugger;

  /**
   * The final debugger break happens after the log is closed. After the references are cleared,
   * getParam and dispatchEvent throw NullPointerException because config and se are null.
   */
  public void close() {
    if (debugger != null) {
      try {
        debugger.debugMsg("Event Handler Terminating");
        if (exitException != null) {
          debugger.debugMsg(exitException);
        }
      }
      catch (Exception e) {
        logmsg("Debugger: " + e);
      }
    }

    if (exitException != null) {
      logmsg("Terminated with errors");
    }
    else {
      logmsg("Normal Termination");
    }
    if (log != null && logowner) {
      log.close();
    }
    if (debugger != null) {
      try {
        debugger.debugBreak("Before Termination");
        debugger.debugClose();
      }
      catch (Exception e) {}
    }
    log = null;
    config = null;
    props = null;
    se = null;
  }

  /**
   * An already connected debugger is reused without reconnecting. A fresh connection is wired to
   * the engine, log and task and stops at an "Initialization" break. The engine is null until
   * setConfiguration has run.
   */
  public boolean enableDebug(int tcpPort) {
    if (debugger == null) {
      debugger = new DebugServer(getName());
    }
    if (debugger.isConnected()) {
      return true;
    }
    boolean result = debugger.debugConnect(tcpPort);
    if (result) {
      debugger.setScriptEngine(getScriptEngine());
      debugger.setLog(getLog());
      debugger.setTask(this);
      debugger.debugInit();
      try {
        debugger.debugBreak("Initialization");
      }
      catch (Exception e) {}
    }
    return result;
  }

  public DebugServer getDebugger() {
    return debugger;
  }

  public void setDebugger(DebugServer debugger) {
    this.debugger = debugger;
  }

  /**
   * Only records and logs the error; it neither stops the thread nor sets exitRequested.
   */
  public void exitProcess(Exception e) {
    exitException = e;
    logmsg("Error: " + e);
    if (log != null) {
      e.printStackTrace(log.getOut());
    }
  }

  public boolean getExitRequested() {
    return exitRequested;
  }

  public void setExitRequested(boolean state) {
    exitRequested = state;
  }

  public boolean exitRequested() {
    return getExitRequested();
  }

  public void setParent(RSInterface parent) {
    this.parent = parent;
  }

  public RSInterface getParent() {
    return parent;
  }

  public void setDebug(boolean debug) {
    debugMode = debug;
  }

  public boolean getDebug() {
    return debugMode;
  }

  public scriptEngine getScriptEngine() {
    return se;
  }

  /**
   * config is assigned first because getParam("scriptEngine") reads it. An engine or include
   * failure is only logged, so the engine can remain unset or partly loaded. The log is opened
   * afterwards, so earlier messages go to the parent.
   */
  public void setConfiguration(rsConfiguration configuration) {

    config = configuration;

    try {
      se = new scriptEngine( (String) getParam("scriptEngine"));
      se.declareUserFunctions();
      se.declareStaticBean("task", this);
      se.declareStaticBean("main", parent);
      includeAllScripts();
    }
    catch (Exception e) {
      logmsg("Cannot load script engine: " + e);
    }

    if (log == null) {
      log = parent.openlog(this, getName());
      logowner = true;
    }
    // The flag is read after includeAllScripts, so that method's debug lines appear only if
    // setDebug was called earlier. Any value other than "true" (in any case) turns debug off; an
    // absent value leaves the flag unchanged.
    String debugValue = (String) configuration.getParam("debug");
    if (debugValue != null) {
      setDebug(debugValue.equalsIgnoreCase("true"));
    }
    RS.showLogHeader(log);
  }

  /**
   * Keys of the scripts section are visited in TreeMap order. A script is executed when its
   * scriptEngine is absent or "javascript" and its autoInclude is absent or "true". For example,
   * "JavaScript" with no autoInclude is run, while autoInclude "false" is skipped.
   */
  private void includeAllScripts() throws Exception {
    debug("BEGIN Include Script Library");
    TreeMap config = (TreeMap) parent.getConfiguration(fileConfig.C_SCRIPTS);
    TreeMap script;
    String scriptName;
    if (config != null) {

      for (Iterator iter = config.keySet().iterator(); iter.hasNext(); ) {
        scriptName = (String) iter.next();
        script = parent.getScript(scriptName);
        if ( (script.get("scriptEngine") == null || script.get("scriptEngine").toString().
              equalsIgnoreCase(
            "javascript")) &&
            (script.get("autoInclude") == null || script.get("autoInclude").toString().
             equalsIgnoreCase(
            "true"))) {
          se.exec(script.get("script"));
        }
      }
    }
    debug("END Include Script Library");
  }

  public rsLog getLog() {
    return log;
  }

  public void setLog(rsLog l) {
    log = l;
  }

  public rsConfiguration getConfiguration() {
    return config;
  }

  public Object getParam(Object _key) {
    return config.getParam(_key);
  }

  public void setParam(Object _key, Object _val) {
    config.setParam(_key, _val);
  }

  /**
   * The table is created on first use. As a Hashtable, it throws NullPointerException for a null
   * key or value.
   */
  public void setProperty(Object _key, Object _val) {
    if (props == null) {
      props = new Hashtable();
    }
    props.put(_key, _val);
  }

  public Object getProperty(Object _key) {
    if (props == null) {
      return null;
    }
    return props.get(_key);
  }

  // logging

  public void logmsg(Object _msg) {
    if (log != null) {
      log.logmsg(getName() + " " + _msg.toString());
    }
    else {
      parent.logmsg(getName() + " " + _msg);
    }
  }

  public void debug(Object _msg) {
    if (getDebug()) {
      logmsg(_msg);
    }
  }

  public void dumpEntry(Entry entry) {
    if (log != null) {
      log.dump(entry);
    }
    else {
      parent.dump(entry);
    }
  }

  public ActionListener
      eventListener = null;

  public abstract String getVersion();

  public void actionPerformed(java.awt.event.ActionEvent actionEvent) {}

  /**
   * When no property was ever set, an empty enumeration is used, so only the two marker lines are
   * logged.
   */
  public void dumpProperties() {
    logmsg("BEGIN property dump");
    Object key = null;
    for (Enumeration e = props == null ? new Hashtable().keys() : props.keys(); e.hasMoreElements(); ) {
      key = e.nextElement();
      logmsg("key: " + key + ", " + props.get(key));
    }
    logmsg("END property dump");
  }

  /**
   * Returns true when at least one enabled action matched and was executed, even if its execution
   * failed. A missing actionList fails inside the try below and is handled like any other dispatch
   * error.
   */
  public boolean dispatchEvent(Entry event) throws Exception {
    String actionName;
    boolean actionMatched = false;
    Vector actionList = (Vector) config.getParam("actionList");

    if (debugger != null) {
      debugger.debugMsg("Event Received");
    }

    // Declaring and then undeclaring removes any "error" value left by a previous dispatch. The
    // epilog therefore sees "error" only when this call failed.
    se.declareBean("error", "");
    se.undeclareBean("error");

    try { // everything within here so we can catch an exception which should not cause the action handler to terminate

      Object prologScript = getParam("prolog");
      if (prologScript != null) {
        // The event is exposed under both "event" and "conn". This happens only when a prolog
        // exists; the epilog declares them again.
        se.declareBean("event", event);
        se.declareBean("conn", event);

        if (debugger != null) {
          debugger.debugBreak("Before Execute Prolog");
        }
        se.exec(prologScript);
      }

      for (int i = 0; i < actionList.size(); i++) {
        try {
          // A new SwitchboardAction is built from each configuration element on every dispatch. A
          // failed execute goes to that action's error handler and still counts as matched.
          // consumeEvent stops the remaining actions.
          SwitchboardAction sa = new SwitchboardAction(this, (TreeMap) actionList.elementAt(i));
          if (sa.isEnabled()) {
            if (sa.match(event)) {
              if (debugger != null) {
                debugger.debugBreak("Action: " + sa.getName());
              }
              debug("Execute Action");
              try {
                sa.execute(event);
              }
              catch (Exception e) {
                sa.executeErrorHandler(event, e);
              }
              actionMatched = true;
              if (sa.consumeEvent()) {
                break;
              }
            }
            else {
              if (debugger != null) {
                debugger.debugMsg("Action: " + sa.getName() + " not matched");
              }
              debug("Action did not match criteria");
            }
          }
        }
        catch (rseAbortAL e) { // a special exception to skip all actions and terminate the handler
          debug("Terminate Signal: skip all actions and terminate Handler");
          setExitRequested(true);
          // Setting i past the end stops the walk; exitRequested is only recorded, and the epilog
          // still runs.
          i = actionList.size() + 1;
        }
        catch (rseEntrySkipped e) { // a special exception to skip the rest of the actions
          debug("Skip Entry: skip rest of actions");
          i = actionList.size();
        }
        catch (rseRestartEntry e) { // a special exception to restart the processing with the first action
          debug("Restart Entry");
          // The loop increment turns -1 into 0, so processing restarts at the first action.
          i = -1;
        }
        catch (rseEntryIgnore e) { // a special exception to ignore the current action so the rest of the actions can be taken
          debug("Ignore Entry: continue with next action");
        }
        catch (rseSkipTo e) { // Skip To an action with the name specified, ignoring case.
          // The search compares names case-insensitively. i is set one below the found index; for
          // a target at index 3, i becomes 2 and the next pass runs 3. An unknown name throws,
          // which reaches the outer catch and stops the remaining actions.
          debug("Skip To: " + e.getMessage());
          boolean found = false;
          for (int j = 0; j < actionList.size(); j++) {
            SwitchboardAction sa = new SwitchboardAction(this, (TreeMap) actionList.elementAt(j));
            actionName = sa.getName();
            if (actionName.equalsIgnoreCase(e.getMessage())) {
              found = true;
              debug("Skip To: '" + e.getMessage() + "' found at index " + j);
              i = j - 1; // will be incremented by ++
              break;
            }
          }
          if (!found) {
            throw new Exception("SkipTo: Action not found '" + e.getMessage());
          }
        }
      }
    }
    catch (Exception e) {
      // The error is logged and exposed as "error" to the epilog; dispatch then continues
      // normally.
      logmsg("Exception in dispatchEvent: " + e);
      se.declareBean("error", e);
    }

    // The epilog lies outside the try, so it runs after both success and failure, and any
    // exception it throws reaches the caller.
    Object epilogScript = getParam("epilog");
    if (epilogScript != null) {
      se.declareBean("event", event);
      se.declareBean("conn", event);

      if (debugger != null) {
        debugger.debugBreak("Before Execute Epilog");
      }

      se.exec(epilogScript);
    }
    return actionMatched;
  }

  public void addEventListener(ActionListener l) {
    // AWTEventMulticaster chains listeners; adding to a null chain simply returns the new
    // listener.
    eventListener = AWTEventMulticaster.add(eventListener, l);
  }

  public void removeEventListener(ActionListener l) {
    eventListener = AWTEventMulticaster.remove(eventListener, l);
  }

  /**
   * Listeners run synchronously on the calling thread. The result only tells whether any listener
   * was registered.
   */
  public boolean fireEvent(ActionEvent ae) {
    if (eventListener != null) {
      eventListener.actionPerformed(ae);
      return true;
    }
    return false;
  }

  public String getNullBehavior() {
    return parent.getNullBehavior();
  }

  public String getNullBehaviorValue() {
    return parent.getNullBehaviorValue();
  }

}
