/*
 * A checked exception whose message tells why the run is being ended.
 */
package com.renrorel.exceptions;

/**
 * Thrown to abort the AssemblyLine, or by Terminate Handler to end an event handler.
 */
public class rseAbortAL extends Exception {

    public rseAbortAL(String message) {
	super(message);
    }

}
