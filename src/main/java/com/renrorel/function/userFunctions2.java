/*
 * Holds the functions that scripts reach through the bean "system".
 */
package com.renrorel.function;

/**
 * Functions offered to scripts as bean "system".
 */
public class userFunctions2 {

    /**
     * @return the text's bytes in charset from (null: the platform's) read as charset to
     */
    public String translateString(String text, String from, String to) throws Exception {
	// Re-reads the text's bytes in another charset; for example, "é" converted from UTF-8 to
	// ISO-8859-1 gives the two characters "Ã©".
	byte data[] = from == null ? text.getBytes() : text.getBytes(from);
	return (new String(data, to));
    }

}
