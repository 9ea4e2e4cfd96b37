/*
 * Tests an EventDispatcher handler that reads rows from a configured connector and passes each one
 * to the script's onDataReceived function. The third row's stop command makes that function throw.
 * The test expects the rows to be handled in order, onError to be called with the message, and the
 * handler to end with FAILED in its log.
 */
package com.renrorel.switchboard;

import static com.renrorel.TestConfig.*;
import static org.junit.Assert.*;

import com.renrorel.RS;
import com.renrorel.TestConfig;
import com.renrorel.fileConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventDispatcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void handsEntriesToTheScriptUntilItFails() throws Exception {
	TestConfig t = new TestConfig(tmp.getRoot());
	t.write("incoming.csv", "name,cmd\nann,hi\nben,hi\ncid,stop\n");
	String script = "function onDataReceived(e) {\n"
		+ "  task.logmsg('received ' + e.getObject('name'));\n"
		+ "  if (e.getObject('cmd') == 'stop') throw new java.lang.Exception('stop row');\n}\n"
		+ "function onIdle() { task.logmsg('idle'); }\n"
		+ "function onError(e) { task.logmsg('onError ' + e.getMessage()); }\n";
	RS rs = new RS(t.config(map(), fileConfig.C_CONNECTORS, map("incoming", t.csvIn("incoming.csv")),
		fileConfig.C_HANDLERS, map("watch", map("class", EventDispatcher.class.getName(), "connector", "incoming", "script", script))), false);

	Thread watch = rs.startHandler("watch");
	// Waits at most 20 seconds, so a handler that never stops fails the test instead of hanging
	// it.
	watch.join(20000);
	assertFalse(watch.isAlive());
	String log = t.read("logs/watch.log");
	assertTrue(log.indexOf("received ann") < log.indexOf("received ben"));
	assertTrue(log.contains("received cid") && log.contains("onError stop row") && log.contains("FAILED: watch"));
    }

}
