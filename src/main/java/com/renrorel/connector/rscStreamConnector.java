/*
 * Connects a parser to a file. initialize loads the parser by name, falling back to rspParser when
 * none is set, then opens the file for reading when the component is an iterator and for writing
 * otherwise. Reads and writes then go straight through the parser.
 */
package com.renrorel.connector;

import com.renrorel.entry.Entry;
import com.renrorel.function.systemFunctions;
import com.renrorel.parser.rspParser;
import com.renrorel.rsConstants;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.TreeMap;

/**
 * Reads or writes entries through a parser, on a file (filePath) or on the streams of a parser
 * handed in by setParser.
 */
public class rscStreamConnector extends rscConnector {

    private Closeable stream; // the file this connector opened

    public void initialize(TreeMap config) throws Exception {
	// A parser handed in through setParser already has its streams, so no file is opened and
	// terminate has nothing to close.
	if (parser != null) return;

	String name = (String) config.get("parser");
	parser = (rspParser) systemFunctions.loadParser(name == null ? "rspParser" : name);

	String path = (String) config.get("filePath");
	if (path == null) throw new Exception("No filePath for " + getClass().getName());

	// Type 0 means iterator, which is also the case when no type is set. Any other type writes,
	// replacing the file's contents.
	if (rsConstants.getType((String) config.get("type")) == 0) {
	    FileReader r = new FileReader(path);
	    parser.setInputStream(r);
	    stream = r;
	} else {
	    // Using the absolute form means a bare file name still has a parent folder to create.
	    File f = new File(path).getAbsoluteFile();
	    f.getParentFile().mkdirs();
	    FileWriter w = new FileWriter(f);
	    parser.setOutputStream(w);
	    stream = w;
	}
	parser.initParser();
    }

    public Entry getNextEntry() throws Exception {
	return (parser.readEntry());
    }

    public void putEntry(Entry e) throws Exception {
	parser.writeEntry(e);
	// Flushing after every entry puts each one in the file as soon as it is written.
	parser.flush();
    }

    public void terminate() {
	try {
	    if (stream != null) stream.close();
	} catch (Exception e) {
	}
	stream = null;
    }

}
