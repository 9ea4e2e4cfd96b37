/*
 * Wraps a component's map without copying it, so setParam changes the same map that the program's
 * configuration holds.
 */
package com.renrorel.config;

import java.util.TreeMap;

/**
 * The configuration of one component or event handler: a view over its map.
 */
public class rsConfiguration {

    private TreeMap config;

    public rsConfiguration(TreeMap config) {
	this.config = config;
    }

    public Object getParam(Object key) {
	return (config.get(key));
    }

    public void setParam(Object key, Object value) {
	config.put(key, value);
    }

}
