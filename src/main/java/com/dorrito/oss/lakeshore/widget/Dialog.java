/*
 * Shows a message as an escaped paragraph and an OK button, and answers null to whichever
 * controller called the dialog.
 */
package com.dorrito.oss.lakeshore.widget;

import com.dorrito.oss.lakeshore.Component;
import com.dorrito.oss.lakeshore.F;
import com.dorrito.oss.lakeshore.HTMLEscape;
import com.dorrito.oss.lakeshore.Renderer;

/**
 * Shows a text and one button that answers.
 */
public class Dialog extends Component {
    private String message;

    public Dialog(String message) {
        this.message = message;
    }

    public static Dialog message(String message) {
        return new Dialog(message);
    }

    public void renderOn(final Renderer r) {
        r.form(new F() {
            public void f() {
                r.paragraph(HTMLEscape.escape(message));
                // The button's action answers null, which wakes the caller waiting in call; it
                // does nothing if the dialog was never called.
                r.submit("OK", answerAction());
            }
        });
    }
}
