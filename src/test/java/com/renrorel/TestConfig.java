/*
 * Builds the nested TreeMap and Vector configuration the engine reads, with every file rooted in
 * one test folder. map takes key and value pairs, and al turns component pairs into an ordered
 * componentlist plus a components map. csvIn, csvOut and script give component maps, and config
 * wraps AssemblyLines with a settings section that puts logs under logs. run starts a line through
 * RS and waits for it to finish.
 */
package com.renrorel;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Builds configurations and files for the tests in a folder of their own.
 */
public class TestConfig {

    public final File dir;

    public TestConfig(File dir) {
	this.dir = dir;
    }

    public static TreeMap map(Object... kv) {
	TreeMap m = new TreeMap();
	// Arguments go in pairs: an odd count throws ArrayIndexOutOfBoundsException, and a repeated
	// key keeps its last value.
	for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
	return (m);
    }

    public static Vector vec(Object... v) {
	Vector r = new Vector();
	for (Object o : v) r.add(o);
	return (r);
    }

    /** An AssemblyLine of the named components, in that order, and further settings */
    public static TreeMap al(Object[] components, Object... settings) {
	TreeMap m = map(settings);
	Vector list = new Vector();
	TreeMap comps = new TreeMap();
	for (int i = 0; i < components.length; i += 2) {
	    // The list keeps the given order, which the TreeMap of components would lose by sorting
	    // the names.
	    list.add(components[i]);
	    comps.put(components[i], components[i + 1]);
	}
	m.put("componentlist", list);
	m.put("components", comps);
	return (m);
    }

    public TreeMap csvIn(String file, Object... more) {
	TreeMap m = map("type", "iterator", "class", "com.renrorel.connector.rscStreamConnector", "filePath", path(file));
	m.putAll(map(more));
	return (m);
    }

    public TreeMap csvOut(String file) {
	return (map("type", "addonly", "class", "com.renrorel.connector.rscStreamConnector", "filePath", path(file)));
    }

    public static TreeMap script(String script, Object... more) {
	TreeMap m = map("type", "script", "script", script);
	m.putAll(map(more));
	return (m);
    }

    /** The whole configuration: AssemblyLines, the other sections, logs in this folder */
    public TreeMap config(TreeMap als, Object... sections) {
	TreeMap m = map(sections);
	// Set after the sections, so these two keys always override any passed in sections.
	m.put(fileConfig.C_TASKS, als);
	m.put(fileConfig.C_SETTINGS, map("logDirectory", path("logs")));
	return (m);
    }

    public String path(String name) {
	return (new File(dir, name).getPath());
    }

    public String write(String name, String text) throws Exception {
	Files.write(new File(dir, name).toPath(), text.getBytes());
	return (path(name));
    }

    public String read(String name) throws Exception {
	return (new String(Files.readAllBytes(new File(dir, name).toPath())));
    }

    public String save(String name, TreeMap config) throws Exception {
	// XMLEncoder writes the map as Java beans XML, the file RS.main is given through -c.
	XMLEncoder e = new XMLEncoder(new FileOutputStream(new File(dir, name)));
	e.writeObject(config);
	e.close();
	return (path(name));
    }

    /** Runs an AssemblyLine of the configuration to its end */
    public rscTask run(TreeMap config, String name) throws Exception {
	rscTask task = new RS(config, false).startAL(name, new Vector());
	// join makes the run synchronous, so the files written by the line are complete when this
	// returns.
	task.join();
	return (task);
    }

}
