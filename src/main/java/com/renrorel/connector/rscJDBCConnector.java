/*
 * Maps one database table onto entries. A full SELECT serves iteration, while inserts, updates,
 * deletes and lookups are built as prepared statements whose column list follows the entry's
 * attribute names in order. execute binds the values in that same order, and toEntry turns each
 * result row into an entry.
 */
package com.renrorel.connector;

import com.renrorel.entry.Entry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A table of a JDBC database (jdbcURL, username, password, table). Attribute names are the
 * lower-cased column labels; values always go as parameters.
 */
public class rscJDBCConnector extends rscConnector {

    private Connection con;

    private String table;

    /**
     * Opened by the first getNextEntry and kept open across calls.
     */
    private ResultSet rs; // the iteration

    public void initialize(TreeMap config) throws Exception {
	table = (String) config.get("table");
	if (table == null) throw new Exception("No table for " + getClass().getName());
	con = DriverManager.getConnection((String) config.get("jdbcURL"), (String) config.get("username"), (String) config.get("password"));
    }

    public Entry getNextEntry() throws Exception {
	// Only the first call runs the query; later calls advance the same result set, so one
	// connector reads the table once.
	if (rs == null) rs = con.prepareStatement("SELECT * FROM " + table).executeQuery();
	return (rs.next() ? toEntry(rs) : null);
    }

    public void putEntry(Entry e) throws Exception {
	// Each attribute becomes a column, so an entry with id and name gives INSERT INTO t (id,name)
	// VALUES (?,?).
	String names[] = e.getAttributeNames();
	StringBuffer cols = new StringBuffer(), marks = new StringBuffer();
	for (int i = 0; i < names.length; i++) {
	    cols.append(i > 0 ? "," : "").append(names[i]);
	    marks.append(i > 0 ? ",?" : "?");
	}
	execute("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", e, names, null);
    }

    public Vector findEntries(String attribute, Object value) throws Exception {
	PreparedStatement ps = con.prepareStatement("SELECT * FROM " + table + " WHERE " + attribute + " = ?");
	ps.setObject(1, value);
	ResultSet r = ps.executeQuery();
	Vector v = new Vector();
	while (r.next()) v.add(toEntry(r));
	ps.close();
	return (v);
    }

    public void modEntry(Entry e, String attribute) throws Exception {
	String names[] = e.getAttributeNames();
	StringBuffer set = new StringBuffer();
	for (int i = 0; i < names.length; i++) {
	    set.append(i > 0 ? "," : "").append(names[i]).append(" = ?");
	}
	// With attributes id and name and key attribute id, this builds SET id = ?,name = ? WHERE id =
	// ?, and execute binds the key's value last, as parameter 3.
	execute("UPDATE " + table + " SET " + set + " WHERE " + attribute + " = ?", e, names, attribute);
    }

    public void deleteEntry(Entry e, String attribute) throws Exception {
	// No SET values are bound here, so the key's value becomes parameter 1.
	execute("DELETE FROM " + table + " WHERE " + attribute + " = ?", e, new String[0], attribute);
    }

    public void terminate() {
	try {
	    if (con != null) con.close();
	} catch (Exception e) {
	}
	con = null;
    }

    /** Runs a statement with the values of the named attributes, then that of the key attribute */
    private void execute(String sql, Entry e, String names[], String key) throws Exception {
	PreparedStatement ps = con.prepareStatement(sql);
	// JDBC parameters count from 1, so attribute i is bound at position i + 1.
	for (int i = 0; i < names.length; i++) ps.setObject(i + 1, e.getObject(names[i]));
	if (key != null) ps.setObject(names.length + 1, e.getObject(key));
	ps.executeUpdate();
	ps.close();
    }

    private static Entry toEntry(ResultSet r) throws Exception {
	ResultSetMetaData md = r.getMetaData();
	Entry e = new Entry();
	for (int i = 1; i <= md.getColumnCount(); i++) {
	    // Columns also count from 1. Lower-casing turns a column labelled NAME into the attribute
	    // name.
	    e.setAttribute(md.getColumnLabel(i).toLowerCase(), r.getObject(i));
	}
	return (e);
    }

}
