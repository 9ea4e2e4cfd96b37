/*
 * Carries an ActionEvent with a key/value property table that is created on the first setProperty
 * call, so getProperty returns null until then, and dumpProperties prints every stored pair
 * between begin and end lines.
 */
package com.renrorel.switchboard;

import java.awt.event.ActionEvent;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SwitchboardEvent extends ActionEvent {
	private Hashtable props;
	private Vector destroy;
	
	public SwitchboardEvent(Object source) {
		super(source,0,null);
	}

	public void setProperty(Object key,Object value) {
		if ( props == null ) 
			props = new Hashtable();
		
		props.put(key,value);
	}
	
	public Object getProperty(Object key) {
		if ( props == null ) 
			return null;
		
		return (props.get(key));
	}
	
	public void addDestroyer(Object key) {
	}

	public void dumpProperties(PrintStream out) {
		out.println("BEGIN property dump");
		// With no table yet, an empty enumeration skips the loop, so props.get is never reached on
		// null.
		Enumeration e = props == null ? new Hashtable().keys() : props.keys();
		Object key;
		
		while ( e.hasMoreElements() ) {
			key = e.nextElement();
			out.println("key: " + key + ", " + props.get(key));
		}
		
		out.println("END property dump");
	}
	
}
