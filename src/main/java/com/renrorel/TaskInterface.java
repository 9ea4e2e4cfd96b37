/*
 * Gives components and scripts the task's current result and work entries, its parameters and the
 * folder it logs to.
 */
package com.renrorel;

import com.renrorel.entry.Entry;

/**
 * What a running task offers to the components and scripts it runs.
 */
public interface TaskInterface {

    public Entry getResult();

    public Entry getWork();

    public String getLogFilePath();

    public Object getParam(String param);

}
