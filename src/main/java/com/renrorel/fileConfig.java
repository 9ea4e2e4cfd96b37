/*
 * Loads the program's configuration. The whole file is read first; when it starts with the
 * encryption signature, it is decrypted line by line with the password. The result is decoded with
 * XMLDecoder into a TreeMap whose keys are the section names defined here.
 */
package com.renrorel;

import com.renrorel.security.rssEncryptedReader;
import com.renrorel.security.rssEncryptedWriter;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

/**
 * A configuration file: a TreeMap of sections in XMLEncoder format, plain or encrypted.
 */
public class fileConfig {

    /**
     * Keys of the top-level map; each section maps item names to their settings.
     */
    public static final String C_SCRIPTS = "Scripts";

    public static final String C_TASKS = "AssemblyLines";

    public static final String C_CONNECTORS = "Connectors";

    public static final String C_HANDLERS = "EventHandlers";

    public static final String C_SETTINGS = "Settings";

    /**
     * Reads a configuration file; one that starts with the encryption signature is decrypted
     * with the password first.
     * 
     * @exception Exception If the file cannot be read, or the password is missing or wrong
     */
    public static TreeMap load(String file, String password) throws Exception {
	if (!new File(file).isFile()) throw new Exception("No such configuration file: " + file);
	byte[] data = Files.readAllBytes(Paths.get(file));

	// ISO-8859-1 maps every byte to one character, so the signature test compares raw bytes
	// whatever the platform charset.
	if (new String(data, "ISO-8859-1").startsWith(rssEncryptedWriter.SIGNATURE)) {
	    if (password == null) throw new Exception("Configuration " + file + " is encrypted: a password is needed (-p)");
	    rssEncryptedReader r = new rssEncryptedReader(new FileInputStream(file));
	    r.useKey(password);
	    r.prefetch();
	    StringBuffer text = new StringBuffer();
	    String line;
	    while ((line = r.readLine()) != null) {
		text.append(line);
		text.append("\n");
	    }
	    r.close();
	    // The decrypted lines are joined with "\n" and trimmed, so the decoder sees the text
	    // without surrounding whitespace.
	    data = text.toString().trim().getBytes();
	}

	XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(data));
	try {
	    // A file whose top-level object is not a TreeMap fails here with a ClassCastException, and
	    // the decoder is closed either way.
	    return ((TreeMap) d.readObject());
	} finally {
	    d.close();
	}
    }

}
