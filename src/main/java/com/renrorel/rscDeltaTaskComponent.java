/*
 * Wraps an iterator so that it delivers only changes. Each entry is keyed by its deltaKey
 * attribute, and its text form is compared with a Properties snapshot saved by the previous
 * complete run. The snapshot is replaced only after every change has been returned.
 */
package com.renrorel;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * An iterator that returns only the entries that are new or changed since the last complete
 * run (property delta "add" or "modify"), then the vanished ones, key only (delta "delete").
 * The snapshot of the last complete run is kept in the log folder.
 */
public class rscDeltaTaskComponent extends rscTaskComponent {

    private String deltaKey;

    private Properties previous; // key to attribute values of the last complete run

    private Properties current = new Properties();

    private Iterator deleted;

    public rscDeltaTaskComponent(rscTask task, String name, TreeMap config, rscConnectorInterface runtime) throws Exception {
	super(task, name, config, runtime);
	deltaKey = (String) config.get("deltaKey");
	if (deltaKey == null || deltaKey.length() == 0) throw new Exception("Delta iterator " + name + " has no deltaKey");
    }

    public static boolean deltaEnabled(TreeMap config) {
	return ("true".equals(config.get("delta")));
    }

    public Entry getnext() throws Exception {
	// The snapshot is loaded on the first call; when there is no file, every entry counts as
	// added.
	if (previous == null) {
	    previous = new Properties();
	    if (snapshot().exists()) {
		FileInputStream in = new FileInputStream(snapshot());
		previous.load(in);
		in.close();
	    }
	}

	Entry e;
	// Unchanged entries are consumed without being returned. For example, with a snapshot holding
	// keys 1 and 2 and a run that reads 1 unchanged and then 3, 1 is skipped, 3 is returned as
	// add, and once the input ends 2 comes back as delete.
	while (deleted == null && (e = super.getnext()) != null) {
	    // An entry without the key attribute gets the key "null", so all such entries share one
	    // snapshot slot.
	    String key = String.valueOf(e.getObject(deltaKey));
	    String values = e.toString();
	    current.setProperty(key, values);
	    if (!previous.containsKey(key)) {
		e.setProperty("delta", "add");
		return (e);
	    }
	    if (!previous.getProperty(key).equals(values)) {
		e.setProperty("delta", "modify");
		return (e);
	    }
	}

	if (deleted == null) deleted = previous.keySet().iterator();
	while (deleted.hasNext()) {
	    String key = (String) deleted.next();
	    if (current.containsKey(key)) continue;
	    e = new Entry();
	    // The key comes back as text, even when the original attribute held a number.
	    e.setAttribute(deltaKey, key);
	    e.setProperty("delta", "delete");
	    return (e);
	}

	// Reached only after both the input and the deletions are exhausted, so a run that stops early
	// leaves the old snapshot in place.
	FileOutputStream out = new FileOutputStream(snapshot());
	current.store(out, "Delta snapshot of " + task.getName() + "." + getName());
	out.close();
	return (null);
    }

    private File snapshot() {
	return (new File(task.getLogFilePath(), task.getName() + "_" + getName() + ".delta"));
    }

}
