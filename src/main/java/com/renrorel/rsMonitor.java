/*
 * Prints thread start, stop and status messages to System.out, each tagged with the thread's name.
 * It does not override run.
 */
package com.renrorel;

/**
 * A thread that reports to the program's central monitor, which is the console.
 */
public class rsMonitor extends Thread {

    public void threadStarted(Thread t, Object info) {
	System.out.println("[monitor] " + t.getName() + " started");
    }

    public void threadStopped(Thread t, Object info, Exception e) {
	// A stop caused by an exception appends that exception, as in "Sync stopped with
	// java.lang.Exception: x".
	System.out.println("[monitor] " + t.getName() + " stopped" + (e == null ? "" : " with " + e));
    }

    public void setMonitorMessage(Thread t, String msg) {
	System.out.println("[monitor] " + t.getName() + ": " + msg);
    }

}
