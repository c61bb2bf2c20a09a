package com.dorrito.oss.lakeshore.example;

import com.dorrito.oss.lakeshore.Task;
import com.dorrito.oss.lakeshore.widget.Dialog;

/**
 * The example application: two dialogs, one after the other, then again from the start.
 */
public class Example extends Task {
    public Object go() {
        call(Dialog.message("Hello from Lakeshore."));
        call(Dialog.message("That was a call and its answer."));
        return null;
    }
}
