/*
 * Callback that reflectively invokes a public no-argument method, looked up by name on the model's
 * runtime class; any lookup or invocation failure is rethrown as a RuntimeException.
 */
package com.dorrito.oss.lakeshore;

import java.lang.reflect.Method;

public class MethodCaller implements CallBack {
    private Object model;
    private String method;

    public MethodCaller(Object model, String method) {
        this.model = model;
        this.method = method;
    }

    public void execute(String value) {
        try {
            Method method = model.getClass().getMethod(this.method, new Class[0]);
            method.invoke(model, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
