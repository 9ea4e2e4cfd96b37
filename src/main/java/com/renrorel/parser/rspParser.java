/*
 * Reads and writes comma-separated text. readEntry takes the first non-empty line as the header
 * and turns each later line into an entry by column position; writeEntry fixes its column list
 * from the first entry it writes. Values with commas or quotes are quoted on output, and split
 * removes that quoting on input.
 */
package com.renrorel.parser;

import com.renrorel.entry.Entry;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * CSV: the first line read names the attributes, each later line is an entry. The first entry
 * written writes the header line from its attribute names.
 */
public class rspParser implements rspParserInterface {

    private BufferedReader in;

    private Writer out;

    /**
     * Read once and kept, so setParser can hand it to a parser that takes over the same input.
     */
    private String header[]; // attribute names read

    /**
     * Fixed by the first entry written. Attributes that later entries add are not written, and
     * attributes they lack are written empty.
     */
    private String names[]; // attribute names written

    /** The CSV format needs no context */
    public void setContext(Object context) {
    }

    /** The CSV format logs nothing */
    public void setDebug(boolean debug) {
    }

    public void setInputStream(InputStream is) {
	setInputStream(new InputStreamReader(is));
    }

    public void setInputStream(Reader r) {
	in = r instanceof BufferedReader ? (BufferedReader) r : new BufferedReader(r);
    }

    public void setOutputStream(OutputStream os) {
	setOutputStream(new OutputStreamWriter(os));
    }

    public void setOutputStream(Writer w) {
	out = w;
    }

    /**
     * Takes only the streams, and the header, that the other parser actually has; the other parser
     * must be an rspParser or the cast fails.
     */
    public void setParser(rspParserInterface parser) {
	rspParser p = (rspParser) parser;
	if (p.in != null) {
	    in = p.in;
	    header = p.header;
	}
	if (p.out != null) out = p.out;
    }

    public void initParser() {
    }

    public Entry readEntry() throws Exception {
	// The header is read on first use, so an input holding only a header line yields no entries.
	if (header == null) {
	    String line = readLine();
	    if (line == null) return (null);
	    header = split(line);
	}

	String line = readLine();
	if (line == null) return (null);

	String values[] = split(line);
	Entry e = new Entry();
	// Missing trailing values become empty strings, and values past the header's length are
	// dropped. For example, with header a,b the line "1" gives a=1 and b="".
	for (int i = 0; i < header.length; i++) {
	    e.setAttribute(header[i], i < values.length ? values[i] : "");
    }
	return (e);
    }

    public void writeEntry(Entry e) throws Exception {
	if (names == null) {
	    names = e.getAttributeNames();
	    writeLine(names);
	}
	String values[] = new String[names.length];
	for (int i = 0; i < names.length; i++) {
	    Object v = e.getObject(names[i]);
	    values[i] = v == null ? "" : v.toString();
    }
	writeLine(values);
    }

    public void flush() throws Exception {
	if (out != null) out.flush();
    }

    /** The next line that is not empty, or null at the end */
    private String readLine() throws Exception {
	// Because empty lines are skipped here, they neither end the input nor become entries. A line
	// holding only spaces is not skipped.
	String line;
	while ((line = in.readLine()) != null && line.length() == 0);
	return (line);
    }

    private void writeLine(String values[]) throws Exception {
	for (int i = 0; i < values.length; i++) {
	    String v = values[i];
	    // For example, the value x,"y" is written as "x,""y""".
	    if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0) v = "\"" + v.replace("\"", "\"\"") + "\"";
	    out.write((i > 0 ? "," : "") + v);
	}
	out.write("\n");
    }

    /** Splits a CSV line; a quoted value may hold commas and doubled quotes */
    private static String[] split(String line) {
	Vector v = new Vector();
	StringBuffer sb = new StringBuffer();
	boolean quoted = false;
	for (int i = 0; i < line.length(); i++) {
	    char c = line.charAt(i);
	    // A doubled quote inside quotes is one literal quote, and any other quote toggles quoting.
	    // For example, a,"b,c","d""e" splits into a, b,c and d"e.
	    if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
		sb.append(c);
		i++;
	    } else if (c == '"') {
		quoted = !quoted;
	    } else if (c == ',' && !quoted) {
		v.add(sb.toString());
		sb.setLength(0);
	    } else {
		sb.append(c);
	    }
	}
	v.add(sb.toString());
	return ((String[]) v.toArray(new String[0]));
    }

}
