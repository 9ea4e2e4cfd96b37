/*
 * Writes timestamped lines either to System.out or to a file opened for appending with autoflush.
 * The file's folder is created first, and that folder is also what getLogPath reports.
 */
package com.renrorel;

import com.renrorel.entry.Entry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A log file (appended to), or the console when no file is named.
 */
public class rsLog {

    private PrintStream out;

    private String path;

    public rsLog(String file) throws IOException {
	if (file == null) {
	    out = System.out;
	    path = ".";
	} else {
	    File f = new File(file).getAbsoluteFile();
	    f.getParentFile().mkdirs();
	    out = new PrintStream(new FileOutputStream(f, true), true);
	    path = f.getParent();
	}
    }

    public synchronized void logmsg(String msg) {
	// Each line starts with the time of day to the millisecond, such as 14:03:07.125.
	out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + msg);
	out.flush();
    }

    public PrintStream getOut() {
	return (out);
    }

    /** @return the folder of the log file */
    public String getLogPath() {
	return (path);
    }

    /**
     * Synchronized like logmsg, so no other thread's message can fall between the lines of one
     * dump.
     */
    public synchronized void dump(Entry e) {
	logmsg("*** Begin Entry Dump");
	String names[] = e.getAttributeNames();
	for (int i = 0; i < names.length; i++) {
	    out.println("\t" + names[i] + ": " + e.getObject(names[i]));
	}
	out.println("\tProperties: " + e.getProperties());
	logmsg("*** End Entry Dump");
    }

    public void close() {
	// The console stream is left open because it is shared.
	if (out != System.out) out.close();
    }

}
