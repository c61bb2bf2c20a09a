/*
 * Callback contract that receives the current renderer and a string value.
 */
package com.dorrito.oss.lakeshore;

public interface LiveBlock {
    public void execute(Renderer renderer, String value);
}
