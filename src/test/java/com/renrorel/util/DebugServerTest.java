/*
 * Runs a task under a fake debugger to check the debug protocol. A loopback server socket on port
 * 0 gets a free port, which is published through a system property before the task starts. The
 * debugger thread records every line it receives and answers each BREAK with "go". At the "Call
 * out" break it also sends two evals and records their replies.
 */
package com.renrorel.util;

import static com.renrorel.TestConfig.*;
import static org.junit.Assert.*;

import com.renrorel.TestConfig;
import com.renrorel.rscTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DebugServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stepsThroughARun() throws Exception {
	TestConfig t = new TestConfig(tmp.getRoot());
	t.write("in.csv", "id\n7\n");
	ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	System.setProperty("com.renrorel.debugPort", "" + peer.getLocalPort());
	// StringBuffer is written by the debugger thread and read by the test thread after the joins.
	StringBuffer seen = new StringBuffer();
	Thread debugger = new Thread(() -> {
	    try (Socket s = peer.accept()) {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		PrintWriter out = new PrintWriter(s.getOutputStream(), true);
		for (String line; (line = in.readLine()) != null;) {
		    seen.append(line).append("\n");
		    if (line.equals("BREAK Call out")) {
			out.println("eval work.getObject('id')");
			out.println("eval 1+");
			// Reads exactly one reply per eval, so both replies land in the transcript right after
			// the BREAK line.
			seen.append(in.readLine()).append("\n").append(in.readLine()).append("\n");
		    }
		    // Runs after the evals too, so the "Call out" break also resumes.
		    if (line.startsWith("BREAK")) out.println("go");
		}
	    } catch (Exception e) {
		// Keeps any failure in the transcript so it shows up in the assertion messages.
		seen.append(e);
	    }
	});
	debugger.start();

	rscTask task = new rscTask(new com.renrorel.RS(t.config(map("line", al(new Object[] { "in", t.csvIn("in.csv"), "out", t.csvOut("out.csv") }))), false), "line", null, null);
	assertTrue(task.enableDebug());
	task.start();
	// The timeouts keep a stuck run from hanging the test; the assertions then fail instead.
	task.join(20000);
	debugger.join(20000);
	peer.close();
	// Clears the port so later tests do not connect to a closed socket.
	System.clearProperty("com.renrorel.debugPort");

	String lines = seen.toString();
	assertTrue(lines, lines.startsWith("INIT line\n"));
	// The single CSV row gives id 7, so the first eval yields RESULT 7, and the incomplete "1+"
	// yields ERROR.
	assertTrue(lines, lines.contains("SWITCH out\nBREAK Call out\nRESULT 7\nERROR "));
	assertTrue(lines, lines.endsWith("CLOSE line\n"));
	assertEquals("id\n7\n", t.read("out.csv"));
    }

}
