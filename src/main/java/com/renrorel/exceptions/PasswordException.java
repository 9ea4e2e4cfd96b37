/*
 * Adds no fields to Exception; only its type and message identify a key failure.
 */
package com.renrorel.exceptions;

/**
 * Thrown when an encrypted file is read with the wrong key.
 */
public class PasswordException extends Exception {

    public PasswordException(String message) {
	super(message);
    }

}
