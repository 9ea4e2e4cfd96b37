/*
 * Runs a configured script for each entry in place of a connector operation. initialize and close
 * are empty because the component opens nothing.
 */
package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;

import java.util.TreeMap;

/**
 * A component without a connector: runs its script on each entry, with bean work.
 */
public class rscScriptComponent extends rscTaskComponent {

    public rscScriptComponent(rscTask task, String name, TreeMap config, rscConnectorInterface runtime) throws Exception {
	super(task, name, config, runtime);
    }

    public void initialize() {
    }

    public void close() {
    }

    public void add(Entry work) throws Exception {
	trigger("script", work, null);
    }

}
