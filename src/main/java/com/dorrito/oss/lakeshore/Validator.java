/*
 * Keeps the outcome of the last validate. isValid reports it once and then resets to true, so
 * validate false, isValid false, isValid true.
 */
package com.dorrito.oss.lakeshore;

public abstract class Validator {
    private boolean valid = true;

    public boolean validate() {
        valid = isValidImpl();
        return valid;
    }

    public boolean isValid() {
        boolean valid = this.valid;
        this.valid = true;
        return valid;
    }

    protected abstract boolean isValidImpl();

    public abstract String getMessage();
}
