/*
 * Callback that writes the received string to a named bean property of the model through Commons
 * BeanUtils, which converts it to the property's type. Failures are rethrown unchecked, and
 * getters expose the target.
 */
package com.dorrito.oss.lakeshore;

import org.apache.commons.beanutils.BeanUtils;

public class PropertySetter implements CallBack {
    private Object model;
    private String property;

    public PropertySetter(Object model, String property) {
        this.model = model;
        this.property = property;
    }

    public void execute(String value) {
        try {
            BeanUtils.setProperty(model, property, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Object getModel() {
        return model;
    }

    public String getProperty() {
        return property;
    }
}
