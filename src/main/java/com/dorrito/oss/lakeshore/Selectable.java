/*
 * Exposes a name and a value pair, each as a string.
 */
package com.dorrito.oss.lakeshore;

public interface Selectable {
    public String getName();
    public String getValue();
}
