/*
 * Tests the update, lookup and delete modes of a component on a JDBC connector against an
 * in-memory H2 table that is created before each test and dropped after it. Each run feeds in.csv
 * through the db component to out.csv and returns the db component's statistics from the log.
 * Outcomes are judged by those counts, by out.csv and by the table's rows.
 */
package com.renrorel;

import static com.renrorel.TestConfig.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComponentModesTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the test's
     * connection and the component's see the same table.
     */
    private static final String URL = "jdbc:h2:mem:modes;DB_CLOSE_DELAY=-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestConfig t;

    private Connection con;

    @Before
    public void setup() throws Exception {
	t = new TestConfig(tmp.getRoot());
	con = DriverManager.getConnection(URL, "sa", "");
	con.createStatement().execute("CREATE TABLE people (id VARCHAR(10) PRIMARY KEY, name VARCHAR(50), city VARCHAR(50))");
    }

    @After
    public void drop() throws Exception {
	con.createStatement().execute("DROP TABLE people");
	con.close();
    }

    private TreeMap db(String type, Object... more) {
	TreeMap m = map("type", type, "class", "com.renrorel.connector.rscJDBCConnector", "jdbcURL", URL,
		"username", "sa", "password", "", "table", "people", "linkCriteria", "id");
	// Later pairs override the defaults; passing linkCriteria with null stores a null value, which
	// linkAttribute rejects.
	m.putAll(map(more));
	return (m);
    }

    /** in.csv through the component, then out.csv */
    private String run(TreeMap component, Object... settings) throws Exception {
	TreeMap line = al(new Object[] { "in", t.csvIn("in.csv"), "db", component, "out", t.csvOut("out.csv") }, settings);
	line.put("set_history", t.path("history"));
	t.run(t.config(map("line", line)), "line");
	String log = t.read("logs/line.log");
	// The log grows across runs within one test, so the last db statistics line belongs to this
	// run.
	return (log.substring(log.lastIndexOf("db get:")));
    }

    private String table() throws Exception {
	ResultSet r = con.createStatement().executeQuery("SELECT id, name, city FROM people ORDER BY id");
	StringBuffer sb = new StringBuffer();
	while (r.next()) sb.append(r.getString(1) + "," + r.getString(2) + "," + r.getString(3) + ";");
	return (sb.toString());
    }

    @Test
    public void updateAddsModifiesOrLeavesEntries() throws Exception {
	t.write("in.csv", "id,name,city\n1,Ada,London\n2,Alan,Wilmslow\n");
	// The first run finds an empty table and adds both ids; the identical second run finds each
	// row with equal values, so nothing changes.
	assertTrue(run(db("update")).contains("add:2, modify:0, delete:0, nochange:0"));
	assertTrue(run(db("update")).contains("add:0, modify:0, delete:0, nochange:2"));

	t.write("in.csv", "id,name,city\n1,Ada,Paris\n2,Alan,Wilmslow\n");
	// Only row 1 differs, in its city, so there is one modify and one nochange.
	assertTrue(run(db("update")).contains("add:0, modify:1, delete:0, nochange:1"));
	assertEquals("1,Ada,Paris;2,Alan,Wilmslow;", table());
    }

    @Test
    public void lookupMergesTheMatch() throws Exception {
	con.createStatement().execute("INSERT INTO people VALUES ('1', 'Ada', 'London'), ('2', 'Alan', 'Wilmslow')");
	t.write("in.csv", "id\n2\n1\n9\n");
	// Ids 2 and 1 match and are merged; 9 finds nothing and passes through with empty name and
	// city, so the lookup count is 2.
	assertTrue(run(db("lookup")).contains("lookup:2,"));
	assertEquals("id,name,city\n2,Alan,Wilmslow\n1,Ada,London\n9,,\n", t.read("out.csv"));
    }

    @Test
    public void deleteRemovesTheMatches() throws Exception {
	con.createStatement().execute("INSERT INTO people VALUES ('1', 'Ada', 'London'), ('2', 'Alan', 'Wilmslow')");
	t.write("in.csv", "id\n2\n7\n");
	// Id 2 is removed and 7 has no row, so the delete count is 1.
	assertTrue(run(db("delete")).contains("delete:1,"));
	assertEquals("1,Ada,London;", table());
    }

    @Test
    public void findErrors() throws Exception {
	con.createStatement().execute("INSERT INTO people VALUES ('1', 'Ada', 'London'), ('2', 'Alan', 'London')");
	t.write("in.csv", "city\nLondon\n");

	// Linking on city finds two London rows, more than findreturncount 1 allows; without a hook
	// the run fails and the message carries the count.
	run(db("lookup", "linkCriteria", "city"), "findreturncount", "1");
	assertTrue(t.read("history").contains("exit_status:fail"));
	assertTrue(t.read("history").contains("2 entries match city=London"));

	// The hook logs the message and sets status 2, so the entry counts as an error, nothing is
	// looked up, and the run still ends ok.
	String stats = run(db("lookup", "linkCriteria", "city", "default_error", "task.logmsg('hook: ' + error.getMessage()); result.setStatus(2);"), "findreturncount", "1");
	assertTrue(stats.contains("lookup:0, error:1"));
	assertTrue(t.read("logs/line.log").contains("hook: 2 entries match"));
	assertTrue(t.read("history").contains("exit_status:ok"));

	run(db("lookup", "linkCriteria", null));
	assertTrue(t.read("history").contains("No link criteria for component db"));

	// A stream connector in update mode has no findEntries, so the first find fails the run.
	run(t.csvIn("other.csv", "type", "update", "linkCriteria", "city"));
	assertTrue(t.read("history").contains("findEntries is not supported by com.renrorel.connector.rscStreamConnector"));
    }

}
