/*
 * Tests how a running AssemblyLine reacts to control exceptions, error hooks, conditions, limits,
 * history and configuration errors. Most tests feed in.csv, with ids 1 to 4, through one script
 * component to out.csv and write history to a file. Each result is judged by out.csv, the line's
 * log and the history.
 */
package com.renrorel;

import static com.renrorel.TestConfig.*;
import static org.junit.Assert.*;

import java.util.TreeMap;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskRulesTest {

    /**
     * The prefix through which the scripts reach the Java exception classes of the package.
     */
    private static final String EX = "Packages.com.renrorel.exceptions.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestConfig t;

    @Before
    public void setup() throws Exception {
	t = new TestConfig(tmp.getRoot());
	t.write("in.csv", "id\n1\n2\n3\n4\n");
    }

    /** in.csv, then the given script component, then out.csv */
    private rscTask run(TreeMap scriptComponent, Object... settings) throws Exception {
	TreeMap line = al(new Object[] { "in", t.csvIn("in.csv"), "work", scriptComponent, "out", t.csvOut("out.csv") }, settings);
	line.put("set_history", t.path("history"));
	return (t.run(t.config(map("line", line)), "line"));
    }

    @Test
    public void chainHandlesSkipSkipToRestartAndIgnore() throws Exception {
	TreeMap line = al(new Object[] { "in", t.csvIn("in.csv"),
		"pre", script("work.setAttribute('mark', '-');"),
		"ctl", script("var id = work.getObject('id');\n"
			+ "if (id == '1') throw new " + EX + "rseEntrySkipped();\n"
			+ "if (id == '2') throw new " + EX + "rseSkipTo('OUT');\n"
			+ "if (id == '3' && task.getParam('restarted') == null) { task.setParam('restarted', 'yes'); throw new " + EX + "rseRestartEntry(); }\n"
			+ "if (id == '4') throw new " + EX + "rseEntryIgnore();"),
		"mark", script("work.setAttribute('mark', 'x');"),
		"out", t.csvOut("out.csv") });
	t.run(t.config(map("line", line)), "line");

	// Id 1 is skipped and never written. Id 2 jumps to out past mark and keeps '-'. Id 3 restarts
	// once, and its second pass reaches mark. Id 4's ignore still lets later components run, so it
	// gets 'x'.
	assertEquals("id,mark\n2,-\n3,x\n4,x\n", t.read("out.csv"));
	// The restart reruns the current entry without a new read, so in reads only four.
	assertTrue(t.read("logs/line.log").contains("in get:4,"));
    }

    @Test
    public void errorHookStatusDecidesWhatFollows() throws Exception {
	String failOn2 = "if (work.getObject('id') == '2') throw new java.lang.Exception('bad entry');";

	// Status 2 from the hook drops entry 2, and the run still ends ok.
	run(script(failOn2, "default_error", "result.setStatus(2);"));
	assertEquals("id\n1\n3\n4\n", t.read("out.csv"));
	assertTrue(t.read("history").contains("exit_status:ok"));

	// A hook that sets no status lets entry 2 go on to out.
	run(script(failOn2, "default_error", "task.logmsg('hook saw ' + error.getMessage());"));
	assertEquals("id\n1\n2\n3\n4\n", t.read("out.csv"));
	assertTrue(t.read("logs/line.log").contains("hook saw bad entry"));

	// Without a hook the first error ends the run: only entry 1 was written, and history records
	// the failure and its message.
	run(script(failOn2));
	assertEquals("id\n1\n", t.read("out.csv"));
	assertTrue(t.read("history").contains("exit_status:fail"));
	assertTrue(t.read("history").contains("ex_message:bad entry"));
    }

    @Test
    public void conditionsChooseTheEntriesAComponentRunsFor() throws Exception {
	TreeMap is2 = map("name", "entry.id", "operator", "equals", "value", "2");
	TreeMap scriptSays4 = map("name", "entry.id", "operator", "script", "value", "event.getObject('id') == '4'");
	TreeMap exists = map("name", "entry.id", "operator", "exists");

	// With matchAny true either condition suffices, so the script logs for ids 2 and 4; the script
	// operator sees the entry as event.
	run(script("task.logmsg('any ' + work.getObject('id'));", "conditions", vec(is2, scriptSays4), "matchAny", "true"));
	// Without matchAny both conditions must hold, so only id 2 passes.
	run(script("task.logmsg('all ' + work.getObject('id'));", "conditions", vec(is2, exists)));
	String log = t.read("logs/line.log");
	assertTrue(log.contains("any 2") && log.contains("any 4") && log.contains("all 2"));
	assertFalse(log.contains("any 1") || log.contains("any 3") || log.contains("all 4"));
    }

    @Test
    public void maxerrAndMaxreadEndTheIteration() throws Exception {
	// Every entry fails, and status 1 lets each one continue; with maxerr 1 only entries 1 and 2
	// reach out.
	run(script("throw new java.lang.Exception('always');", "default_error", "result.setStatus(1);"), "maxerr", "1");
	assertEquals("id\n1\n2\n", t.read("out.csv"));

	// maxread 2 stops the iterator after two entries.
	run(script("work.setAttribute('seen', 'yes');"), "maxread", "2");
	assertEquals("id,seen\n1,yes\n2,yes\n", t.read("out.csv"));
	assertTrue(t.read("logs/line.log").contains("in get:2,"));
    }

    @Test
    public void historyIsLoadedAndSaved() throws Exception {
	// The history file uses CRLF lines; get_history loads count 41 as a parameter, the prolog adds
	// one, and the saved history holds 42.
	t.write("history", "count:41\r\n");
	run(script("true;"), "get_history", t.path("history"),
		"prolog", "task.setParam('count', '' + (parseInt(task.getParam('count')) + 1));"
			+ "task.setParam('n', new java.lang.Integer(3)); task.logmsg('n is ' + task.getParam('n'));");
	assertTrue(t.read("logs/line.log").contains("n is 3"));
	String history = t.read("history");
	assertTrue(history.contains("count:42\r\n"));
	assertTrue(history.contains("exit_status:ok\r\n"));
	assertTrue(history.contains("name:line\r\n"));
    }

    @Test
    public void epilogErrorWithoutMessageFailsTheRunOnce() throws Exception {
	run(script("true;"), "epilog", "task.logmsg('epilog' + ' ran'); throw new java.lang.IllegalStateException();");
	String history = t.read("history");
	assertTrue(history.contains("exit_status:fail") && history.contains("ex_class:class java.lang.IllegalStateException"));
	String log = t.read("logs/line.log");
	// The epilog ran only once: its failure is not followed by a second epilog run.
	assertEquals(log.indexOf("epilog ran"), log.lastIndexOf("epilog ran"));
    }

    @Test
    public void configurationErrorsEndWithAMessage() throws Exception {
	TreeMap config = t.config(map("bad", al(new Object[] { "in", t.csvIn("in.csv"), "x", map("type", "frobnicate") },
		"set_history", t.path("history"))));
	// An unknown component type fails the run with a message naming the type.
	t.run(config, "bad");
	assertTrue(t.read("history").contains("Unknown component type 'frobnicate'"));

	try {
	    // Starting an AssemblyLine that is not configured throws at once instead of running.
	    new RS(config, false).startAL("missing", new Vector());
	    fail();
	} catch (Exception e) {
	    assertEquals("Unable to find configuration for AssemblyLine 'missing'", e.getMessage());
	}
    }

}
