/*
 * Validator that passes when the model property, read as a string through Renderer, is non-null
 * and not blank after trimming, so "  " fails. The message uses niceName, which defaults to the
 * property name.
 */
package com.dorrito.oss.lakeshore;

public class RequiredField extends Validator {
    private Object model;
    private String property;
    private String niceName;

    public RequiredField(Object model, String property) {
        this(model, property, property);
    }

    public RequiredField(Object model, String property, String niceName) {
        this.model = model;
        this.property = property;
        this.niceName = niceName;
    }

    protected boolean isValidImpl() {
        String value = Renderer.getStringValue(model, property);
        return value != null && value.trim().length() > 0;
    }

    public String getMessage() {
        return niceName + " is a required field.";
    }
}
