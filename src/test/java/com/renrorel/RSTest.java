/*
 * Runs a copy AssemblyLine end to end through RS.main, once from a plain XML configuration and
 * once from one encrypted with a password, and also checks the encrypted line reader and writer on
 * their own. The line reads in.csv, adds a full-name column through a function from an
 * auto-included script library, and writes out.csv. Prolog and epilog log markers, and the history
 * file records the exit status.
 */
package com.renrorel;

import static com.renrorel.TestConfig.*;
import static org.junit.Assert.*;

import com.renrorel.exceptions.PasswordException;
import com.renrorel.security.rssCrypto;
import com.renrorel.security.rssEncryptedReader;
import com.renrorel.security.rssEncryptedWriter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestConfig setup() throws Exception {
	TestConfig t = new TestConfig(tmp.getRoot());
	t.write("in.csv", "id,first,last\n1,Ada,Lovelace\n2,Alan,Turing\n3,Grace,Hopper\n");
	return (t);
    }

    private TreeMap copyConfig(TestConfig t) {
	TreeMap als = map("copy", al(new Object[] { "in", t.csvIn("in.csv"),
		"name", script("work.setAttribute('full', fullName(work.getObject('first'), work.getObject('last')));"),
		"out", t.csvOut("out.csv") },
		"prolog", "task.logmsg('prolog ran');", "epilog", "task.logmsg('epilog ran');",
		"set_history", t.path("copy.history")));
	// autoInclude makes the lib script's fullName function available to the name component's
	// script.
	return (t.config(als, fileConfig.C_SCRIPTS, map("lib", map("scriptEngine", "javascript", "autoInclude", "true",
		"script", "function fullName(a, b) { return a + ' ' + b; }"))));
    }

    private void assertCopied(TestConfig t) throws Exception {
	assertEquals("id,first,last,full\n1,Ada,Lovelace,Ada Lovelace\n2,Alan,Turing,Alan Turing\n3,Grace,Hopper,Grace Hopper\n", t.read("out.csv"));
	String log = t.read("logs/copy.log");
	assertTrue(log.contains("BEGIN: prolog") && log.contains("prolog ran") && log.contains("END: epilog"));
	// Three entries are read by in and three are added by out, with nothing skipped or ignored.
	assertTrue(log.contains("in get:3,") && log.contains("out get:0, skip:0, ignore:0, add:3,"));
	assertTrue(t.read("copy.history").contains("exit_status:ok"));
    }

    @Test
    public void runsAnAssemblyLineFromTheCommandLine() throws Exception {
	TestConfig t = setup();
	RS.main(new String[] { "-c", t.save("config.xml", copyConfig(t)), "-r", "copy" });
	assertCopied(t);
    }

    @Test
    public void runsAnEncryptedConfiguration() throws Exception {
	TestConfig t = setup();
	String plain = new String(Files.readAllBytes(Paths.get(t.save("plain.xml", copyConfig(t)))));
	// The plain XML is encrypted with the key secret, so RS.main must be given the same password
	// through -p.
	rssEncryptedWriter w = new rssEncryptedWriter(new FileOutputStream(t.path("secret.xml")));
	w.useKey("secret");
	w.write(plain);
	w.close();

	RS.main(new String[] { "-c", t.path("secret.xml"), "-p", "secret", "-r", "copy" });
	assertCopied(t);

	try {
	    // A wrong password raises PasswordException, and a missing one raises an ordinary
	    // exception asking for a password.
	    fileConfig.load(t.path("secret.xml"), "wrong");
	    fail();
	} catch (PasswordException e) {
	    assertEquals("Incorrect password", e.getMessage());
	}
	try {
	    fileConfig.load(t.path("secret.xml"), null);
	    fail();
	} catch (Exception e) {
	    assertTrue(e.getMessage().contains("password is needed"));
	}
    }

    @Test
    public void encryptedLinesRoundTrip() throws Exception {
	String line = new rssCrypto("key").getEncrypted("a line of text, longer than a block".getBytes());
	// The trim shows the encrypted text ends with whitespace; decrypting with a fresh rssCrypto of
	// the same key gives the text back.
	assertEquals("a line of text, longer than a block", new rssCrypto("key").getDecrypted(line.trim()));

	// Two encrypted lines joined back to back read as two lines, then null at the end.
	rssEncryptedReader r = new rssEncryptedReader(new StringReader(line + line));
	r.useKey("key");
	assertEquals("a line of text, longer than a block", r.readLine());
	assertEquals("a line of text, longer than a block", r.readLine());
	assertNull(r.readLine());

	StringWriter text = new StringWriter();
	rssEncryptedWriter w = new rssEncryptedWriter(text);
	w.useKey("key");
	w.write("first\r\nsecond");
	w.close();
	// The writer's text is read back as ISO-8859-1 bytes; the CRLF in the plaintext splits it into
	// two lines, and the last one is trimmed before comparing.
	r = new rssEncryptedReader(new ByteArrayInputStream(text.toString().getBytes("ISO-8859-1")));
	r.useKey("key");
	r.prefetch();
	assertEquals("first", r.readLine());
	assertEquals("second", r.readLine().trim());
    }

}
