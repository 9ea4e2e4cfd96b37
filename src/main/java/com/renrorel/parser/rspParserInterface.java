/*
 * Lets connectors work with any entry format. Streams are set first and initParser is called next;
 * then readEntry or writeEntry is called repeatedly, and flush pushes written data out to the
 * stream.
 */
package com.renrorel.parser;

import com.renrorel.entry.Entry;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads entries from a stream and writes entries to a stream in some format.
 */
public interface rspParserInterface {

    public void setContext(Object context);

    public void setDebug(boolean debug);

    public void setInputStream(InputStream is) throws Exception;

    public void setInputStream(Reader r) throws Exception;

    public void setOutputStream(OutputStream os) throws Exception;

    public void setOutputStream(Writer w) throws Exception;

    /** Takes over the streams of another parser */
    public void setParser(rspParserInterface parser) throws Exception;

    public void initParser() throws Exception;

    /** @return the next entry, or null at the end of the input */
    public Entry readEntry() throws Exception;

    public void writeEntry(Entry e) throws Exception;

    public void flush() throws Exception;

}
