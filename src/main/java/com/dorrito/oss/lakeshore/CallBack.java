/*
 * Receives one string, such as a submitted form value, or null.
 */
package com.dorrito.oss.lakeshore;

public interface CallBack {
    public void execute(String value);
}
