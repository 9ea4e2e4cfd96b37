/*
 * Runs as a task that executes a configured script, opens the named connector through the parent,
 * and then polls it without end. Each entry read is handed to the script's onDataReceived
 * function; an empty read calls onIdle and then sleeps. Any exception ends the loop: the script's
 * onError is called and the failure is logged.
 */
package com.renrorel.switchboard;

import com.renrorel.RSInterface;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.rscTask;
import com.renrorel.rscTaskComponent;

import java.util.TreeMap;

public class EventDispatcher extends rscTask {

  private rscTaskComponent
      connector;
  private rsConfiguration
      config;


  public EventDispatcher(RSInterface parent, String name, rsConfiguration configuration) throws Exception {
    super(parent, name, new TreeMap());
    config = configuration;
    initScriptEngine();
  }

  public void run() {
    try {

      // Pause after an empty read, in milliseconds. It is 10000 unless the idleWait parameter
      // overrides it; a non-numeric value throws NumberFormatException, which ends run through the
      // catch below.
      int idleWait = 10000;
      if (getParam("idleWait") != null) {
        idleWait = Integer.parseInt(getParam("idleWait").toString());
      }

      String
          script = (String) config.getParam("script");
      if (script == null) {
        logmsg("ERROR: No script specified for EventDispatcher: " + getName());
        return;
      }
      // The script runs before the connector lookup, so the onIdle, onDataReceived and onError
      // functions it defines exist before the loop calls them. It runs even when the connector
      // check below then fails.
      getScriptEngine().exec(script);

      String connectorName = (String) config.getParam("connector");
      if (connectorName == null) {
        logmsg("ERROR: No connector specified for EventDispatcher: " + getName());
        return;
      }

      Object[]
          args;

      // get input connector
      TreeMap connectorConfig = getParent().getConnector(connectorName);
      this.connector = new rscTaskComponent(this, getName(), connectorConfig, null);
      this.connector.initialize();

      Entry entry;
      while (true) {
        // A null from getnext counts as no data. The loop has no exit of its own, so run returns
        // only through an exception.
        if ( (entry = this.connector.getnext()) == null) {
          getScriptEngine().call("onIdle", null);
          Thread.sleep(idleWait);
          continue;
        }

        args = new Object[] {
            entry};
        getScriptEngine().call("onDataReceived", args);

      }

    }
    catch (Exception e) {
      // An exception thrown by onError itself is swallowed, so that the original failure is still
      // logged below.
      try {
        Object[] args = new Object[] {
            e};
        getScriptEngine().call("onError", args);
      }
      catch (Exception ee) {
      }
      logmsg("FAILED: " + getName());
      logmsg(getName() + ": " + e.toString());
      e.printStackTrace(getLog().getOut());
      return;
    }
  }

  public String getVersion() {
    return "$Revision: 1.3 $" + "\n" +
        "$Date: 2001/08/26 06:38:46 $";

  }

}
