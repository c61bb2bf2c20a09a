/*
 * Contract for objects that receive an exception through onError.
 */
package com.dorrito.oss.lakeshore;

public interface Recoverable {
    public void onError(Exception e);
}
