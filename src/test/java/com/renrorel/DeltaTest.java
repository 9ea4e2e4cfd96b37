/*
 * Tests delta iteration over a CSV file keyed by id. A script copies each entry's delta property
 * into an op column, so out.csv shows what the iterator reported. The snapshot is kept under logs
 * between runs, and each test runs the same line several times against changed input.
 */
package com.renrorel;

import static com.renrorel.TestConfig.*;
import static org.junit.Assert.*;

import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeltaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TreeMap config(TestConfig t, Object... settings) {
	return (t.config(map("delta", al(new Object[] { "in", t.csvIn("in.csv", "delta", "true", "deltaKey", "id"),
		"op", script("work.setAttribute('op', work.getProperty('delta'));"), "out", t.csvOut("out.csv") }, settings))));
    }

    @Test
    public void returnsWhatChangedSinceTheLastRun() throws Exception {
	TestConfig t = new TestConfig(tmp.getRoot());
	t.write("in.csv", "id,name\n1,Ada\n2,Alan\n3,Grace\n");
	t.run(config(t), "delta");
	assertEquals("id,name,op\n1,Ada,add\n2,Alan,add\n3,Grace,add\n", t.read("out.csv"));

	t.write("in.csv", "id,name\n1,Ada\n3,Grace Hopper\n4,Edsger\n");
	t.run(config(t), "delta");
	// Against the snapshot of ids 1 to 3: 3 changed, 4 is new, 1 is unchanged and left out, and
	// the deleted 2 comes last with only its key.
	assertEquals("id,name,op\n3,Grace Hopper,modify\n4,Edsger,add\n2,,delete\n", t.read("out.csv"));

	t.run(config(t), "delta");
	// Nothing changed since the last run, so no entry arrives and out.csv stays empty.
	assertEquals("", t.read("out.csv"));
	assertTrue(t.read("logs/delta_in.delta").contains("Grace Hopper"));
    }

    @Test
    public void anUnfinishedRunKeepsTheSnapshot() throws Exception {
	TestConfig t = new TestConfig(tmp.getRoot());
	t.write("in.csv", "id,name\n1,Ada\n2,Alan\n");
	t.run(config(t), "delta");

	t.write("in.csv", "id,name\n1,Ada Lovelace\n2,Alan Turing\n");
	t.run(config(t, "maxread", "1"), "delta");
	// maxread 1 stops after the first change; the next run still reports 1 as modified, so the
	// partial run did not store its snapshot.
	assertEquals("id,name,op\n1,Ada Lovelace,modify\n", t.read("out.csv"));
	t.run(config(t), "delta");
	assertEquals("id,name,op\n1,Ada Lovelace,modify\n2,Alan Turing,modify\n", t.read("out.csv"));

	TreeMap noKey = t.config(map("delta", al(new Object[] { "in", t.csvIn("in.csv", "delta", "true") }, "set_history", t.path("history"))));
	t.run(noKey, "delta");
	assertTrue(t.read("history").contains("Delta iterator in has no deltaKey"));
    }

}
