/*
 * Tests Switchboard handlers. One test runs a real TCPSwitchboard that parses a CSV request from a
 * socket, runs an AssemblyLine and answers. The others call dispatchEvent directly on a handler
 * that is configured but never started. Actions are maps of an action name and its settings: set
 * and js build the common ones, and action wraps a list with a name and extra keys such as
 * conditions.
 */
package com.renrorel.switchboard;

import static com.renrorel.TestConfig.*;
import static org.junit.Assert.*;

import com.renrorel.RS;
import com.renrorel.TestConfig;
import com.renrorel.config.rsConfiguration;
import com.renrorel.entry.Entry;
import com.renrorel.fileConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwitchboardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestConfig t;

    @Before
    public void setup() {
	t = new TestConfig(tmp.getRoot());
    }

    private static TreeMap set(String name, String value) {
	// The value is an expression: a quoted string is a literal, while a name such as entry.a or p
	// reads an attribute or a property.
	return (map("action", "Set Property/Attribute", "name", name, "value", value));
    }

    private static TreeMap js(String script) {
	return (map("action", "Custom Script", "script", script));
    }

    private static TreeMap action(String name, Object actions, Object... more) {
	TreeMap m = map("name", name, "actions", actions);
	m.putAll(map(more));
	return (m);
    }

    private Switchboard handler(Object... settings) throws Exception {
	Switchboard sb = new TCPSwitchboard();
	sb.setName("sb");
	// A parent RS with an empty configuration is enough for dispatching without starting the
	// handler thread.
	sb.setParent(new RS(t.config(map()), false));
	sb.setConfiguration(new rsConfiguration(map(settings)));
	return (sb);
    }

    private static Entry event(String... kv) {
	Entry e = new Entry();
	for (int i = 0; i < kv.length; i += 2) e.setAttribute(kv[i], kv[i + 1]);
	return (e);
    }

    private String exchange(int port, String text) throws Exception {
	Socket s = new Socket("localhost", port);
	s.getOutputStream().write(text.getBytes());
	// Shutting down output marks the end of input for the handler's parser; the read loop ends
	// when the handler closes the socket after dispatch.
	s.shutdownOutput();
	BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
	StringBuffer sb = new StringBuffer();
	for (String line; (line = r.readLine()) != null;) sb.append(line).append("\n");
	s.close();
	return (sb.toString());
    }

    @Test
    public void answersConnectionsUntilTerminated() throws Exception {
	// Binding port 0 and closing again yields a port that is most likely free for the handler.
	ServerSocket free = new ServerSocket(0);
	int port = free.getLocalPort();
	free.close();

	TreeMap tcp = map("class", TCPSwitchboard.class.getName(), "port", "" + port, "epilog", "task.logmsg('epilog of ' + event.getObject('name'));",
		"actionList", vec(
			action("read", vec(map("action", "Apply Parser", "parser", "rspParser", "readFrom", "tcp.socket", "mode", "Read"))),
			action("greet", vec(set("entry.greeting", "\"hello\""))),
			action("store", vec(map("action", "Run AssemblyLine", "assemblyLine", "store", "workentry", "true", "wait", "true"))),
			action("answer", vec(map("action", "Apply Parser", "parser", "rspParser", "writeTo", "tcp.socket", "mode", "Write"),
				map("action", "Dump Event Object"))),
			action("stop", vec(map("action", "Terminate Handler")), "conditions", vec(map("name", "entry.cmd", "operator", "equals", "value", "stop")))));
	RS rs = new RS(t.config(map("store", al(new Object[] { "out", t.csvOut("events.csv") })), fileConfig.C_HANDLERS, map("tcp", tcp)), false);
	Thread handler = rs.startHandler("tcp");

	String answer = null;
	// Retries up to 50 times, 100 ms apart, until the handler thread is listening.
	for (int i = 0; answer == null && i < 50; i++) {
	    try {
		answer = exchange(port, "name,cmd\nbob,hi\n");
	    } catch (java.net.ConnectException e) {
		Thread.sleep(100);
	    }
	}
	// The answer is the parsed entry plus the greeting, and the store line wrote the same entry to
	// events.csv.
	assertEquals("name,cmd,greeting\nbob,hi,hello\n", answer);
	assertEquals("name,cmd,greeting\nbob,hi,hello\n", t.read("events.csv"));

	// cmd stop meets the stop action's condition, so the handler terminates after answering; the
	// epilog sees this last event.
	assertEquals("name,cmd,greeting\neve,stop,hello\n", exchange(port, "name,cmd\neve,stop\n"));
	handler.join(10000);
	assertFalse(handler.isAlive());
	String log = t.read("logs/tcp.log");
	assertTrue(log.contains("executeAction: Dump Event Object") && log.contains("epilog of eve") && log.contains("Normal Termination"));
    }

    @Test
    public void setsAndRemovesAttributesAndProperties() throws Exception {
	Entry e = event("a", "x");
	handler("actionList", vec(action("values", vec(set("entry.b", "entry.a"), set("p", "\"lit\""), set("entry.c", "p"),
		map("action", "Remove Property/Attribute", "name", "entry.a", "value", "\"\""), map("action", "Remove Property/Attribute", "name", "p", "value", "\"\""))))).dispatchEvent(e);
	// b copies a, c copies property p, and removing entry.a drops that attribute.
	assertEquals("Entry {b=x, c=lit}", e.toString());
	assertTrue(e.getProperties().containsKey("p"));
	// Removing a property keeps its key with a null value, unlike removing an attribute.
	assertNull(e.getProperty("p"));
    }

    @Test
    public void parserActionsAndActionsWithoutSomeSettings() throws Exception {
	StringWriter out = new StringWriter();
	Entry e = event("a", "x");
	e.setAttribute("out", out);
	e.setProperty("text", "b\ny\n");
	// onlyFail has no actions and no conditions, and failed is never set, so its actionsFail list
	// does not run.
	handler("actionList", vec(action("onlyFail", null, "actionsFail", vec(set("entry.failed", "\"yes\""))),
		action("read", vec(map("action", "Parser Read", "parser", "rspParser", "readFrom", "text"))),
		action("write", vec(map("action", "Parser Write", "parser", "rspParser", "writeTo", "entry.out"))),
		action("drop", vec(map("action", "Remove Property/Attribute", "name", "entry.a"))))).dispatchEvent(e);
	// The read parses the text into b=y, the write prints the header a,out,b while a is still
	// present, and drop then removes a.
	assertEquals("[out, b]", java.util.Arrays.toString(e.getAttributeNames()));
	assertSame(out, e.getObject("out"));
	assertTrue(out.toString().startsWith("a,out,b\nx,"));
    }

    @Test
    public void conditionsDecideWhichActionsRun() throws Exception {
	TreeMap x1 = map("name", "entry.x", "operator", "equals", "value", "1");
	TreeMap y1 = map("name", "entry.y", "operator", "contains", "value", "1");
	Switchboard sb = handler("actionList", vec(
		action("any", vec(set("entry.any", "\"yes\"")), "conditions", vec(x1, y1), "matchAny", "true", "actionsFail", vec(set("entry.any", "\"no\""))),
		action("all", vec(set("entry.all", "\"yes\"")), "conditions", vec(x1, y1), "consumeEvent", "true"),
		action("last", vec(set("entry.last", "\"yes\""))),
		action("off", vec(set("entry.off", "\"yes\"")), "disableAction", "true")));

	Entry e = event("x", "1", "y", "21");
	// x=1 and y contains 1, so any and all both pass; all's consumeEvent keeps last from running,
	// and dispatchEvent returns true here.
	assertTrue(sb.dispatchEvent(e));
	assertEquals("Entry {x=1, y=21, any=yes, all=yes}", e.toString());

	e = event("x", "0", "y", "0");
	sb.dispatchEvent(e);
	// Neither condition holds: any runs its actionsFail, all has none, last runs, and the disabled
	// off never does.
	assertEquals("Entry {x=0, y=0, any=no, last=yes}", e.toString());

	// When the only action's condition fails, dispatchEvent returns false.
	assertFalse(handler("actionList", vec(action("all", vec(), "conditions", vec(x1)))).dispatchEvent(event("x", "2")));
    }

    @Test
    public void skipToErrorHandlersAndTermination() throws Exception {
	String ex = "throw new Packages.com.renrorel.exceptions.";
	Entry e = event();
	handler("epilog", "event.setAttribute('error', '' + error);", "actionList", vec(
		action("jump", vec(js(ex + "rseSkipTo('THIRD');"))),
		action("second", vec(set("entry.second", "\"ran\""))),
		action("third", vec(js("throw new java.lang.Exception('broken');")), "errorHandlers", vec(js("event.setAttribute('handled', error.getMessage());"))),
		action("away", vec(js(ex + "rseSkipTo('nowhere');"))))).dispatchEvent(e);
	// The jump to THIRD skips second; third's error goes to its errorHandlers as bean error.
	assertNull(e.getObject("second"));
	assertEquals("broken", e.getObject("handled"));
	// A jump to an unknown action ends the dispatch with an error, which the epilog receives as
	// error.
	assertTrue(e.getObject("error").toString().contains("SkipTo: Action not found 'nowhere"));

	e = event();
	Switchboard sb = handler("actionList", vec(action("stop", vec(map("action", "Terminate Handler"))), action("after", vec(set("entry.after", "\"ran\"")))));
	sb.dispatchEvent(e);
	// Terminate Handler sets the exit request and stops the remaining actions.
	assertTrue(sb.exitRequested());
	assertNull(e.getObject("after"));
    }

}
