/*
 * Evaluates filter conditions against an entry. Each condition reads an attribute or a property
 * and applies equals, contains, exists or a script. match combines the results as all-of or any-of
 * and stops at the first condition that decides.
 */
package com.renrorel.entry;

import com.renrorel.script.scriptEngine;

import java.util.TreeMap;
import java.util.Vector;

/**
 * Decides whether an entry matches a list of conditions (maps of name, operator and value).
 * A name "entry.X" is attribute X, any other name a property.
 */
public class EntryFilter {

    private Vector conditions;

    private boolean matchAny;

    private scriptEngine engine;

    public EntryFilter(Vector conditions, boolean matchAny) {
	this.conditions = conditions;
	this.matchAny = matchAny;
    }

    public void setScriptEngine(scriptEngine engine) {
	this.engine = engine;
    }

    /**
     * @return true when all conditions hold (any one with matchAny), or when there are none
     */
    public boolean match(Entry e) throws Exception {
	if (conditions == null || conditions.size() == 0 || e == null) return (true);

	for (int i = 0; i < conditions.size(); i++) {
	    // A result equal to matchAny decides the match. For example, results [true, false] return
	    // false at the second condition when matchAny is false, and true at the first when
	    // matchAny is true.
	    if (matchCondition(e, (TreeMap) conditions.get(i)) == matchAny) return (matchAny);
	}
	return (!matchAny);
    }

    private boolean matchCondition(Entry e, TreeMap cond) throws Exception {
	String name = (String) cond.get("name");
	String operator = (String) cond.get("operator");
	String value = (String) cond.get("value");

	Object actual = null;
	// A name of "entry.mail" reads attribute mail. A condition without a name leaves actual null,
	// so only a script condition can hold.
	if (name != null) actual = name.startsWith("entry.") ? e.getObject(name.substring(6)) : e.getProperty(name);

	// Comparison is on the text form, so an attribute holding the number 5 equals the value "5".
	if ("equals".equalsIgnoreCase(operator)) return (actual != null && actual.toString().equals(value));
	if ("contains".equalsIgnoreCase(operator)) return (actual != null && actual.toString().indexOf(value) >= 0);
	if ("exists".equalsIgnoreCase(operator)) return (actual != null);
	if ("script".equalsIgnoreCase(operator)) {
	    // The script sees the entry as "event" only while it runs, and the bean is removed even
	    // when the script throws. Only a Boolean true result counts as a match.
	    engine.declareBean("event", e);
	    try {
		return (Boolean.TRUE.equals(engine.eval(value)));
	    } finally {
		engine.undeclareBean("event");
	    }
	}
	throw new Exception("Unknown condition operator '" + operator + "'");
    }

}
