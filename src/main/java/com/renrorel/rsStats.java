/*
 * Counts entry outcomes in public fields and keeps a start time and the last error. addStats sums
 * another counter set into this one.
 */
package com.renrorel;

/**
 * Counters of an AssemblyLine or of one of its components.
 */
public class rsStats {

    public int get, skip, ignore, add, mod, del, nochange, lookup, err;

    private long started;

    private Exception error;

    public void start() {
	started = System.currentTimeMillis();
    }

    public void err() {
	err++;
    }

    public void skip() {
	skip++;
    }

    public void ignore() {
	ignore++;
    }

    /** Remembers the last error */
    public void exception(Exception e) {
	error = e;
    }

    public Exception getError() {
	return (error);
    }

    /**
     * Only the counters are summed; the start time and error remain this object's own.
     */
    public void addStats(rsStats st) {
	get += st.get;
	skip += st.skip;
	ignore += st.ignore;
	add += st.add;
	mod += st.mod;
	del += st.del;
	nochange += st.nochange;
	lookup += st.lookup;
	err += st.err;
    }

}
