package com.dorrito.oss.lakeshore;

/**
 * A block that renders.
 */
public interface F {
    public void f();
}
