/*
 * Carries the target's name as its message, to be read back through getMessage.
 */
package com.renrorel.exceptions;

/**
 * Thrown to go on with the named component (or action); the message is the target's name.
 */
public class rseSkipTo extends Exception {

    public rseSkipTo(String target) {
	super(target);
    }

}
