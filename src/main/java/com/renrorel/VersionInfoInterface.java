/*
 * Declares one method that reports a version string.
 */
package com.renrorel;

public interface VersionInfoInterface {

    public String getVersion();

}
