/*
 * A checked exception without a message; only its type carries meaning.
 */
package com.renrorel.exceptions;

/**
 * Thrown by a script or component to control the AssemblyLine (see rscTask.runTask).
 */
public class rseRestartEntry extends Exception {

    public rseRestartEntry() {
	super();
    }

}
