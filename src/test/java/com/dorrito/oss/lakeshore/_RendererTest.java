/*
 * Runs small components through an ApplicationRequestHandler and a _MockRequest and checks the
 * HTML the Renderer writes for a text input, a select and a form guarded by a RequiredField.
 * render sends one request without parameters and returns what was printed. The last test keeps
 * one handler across several requests, so validator state carries over between them.
 */
package com.dorrito.oss.lakeshore;

import com.dorrito.oss.lakeshore.requesthandler.ApplicationRequestHandler;
import com.dorrito.oss.lakeshore.requesthandler._MockRequest;

import java.util.Arrays;

import junit.framework.TestCase;

public class _RendererTest extends TestCase {

    public static class Bean {
        private String name;
        private Boolean checked = Boolean.TRUE;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Boolean getChecked() {
            return checked;
        }

        public void setChecked(Boolean checked) {
            this.checked = checked;
        }
    }

    /**
     * Read and written by property name by the components below; JUnit makes a fresh one for each
     * test method.
     */
    private Bean bean = new Bean();

    static ApplicationRequestHandler application(Controller root) {
        return new ApplicationRequestHandler(new HandlerContext("", Renderer.class.getName(), "", false, null), root, false, null);
    }

    static String render(ApplicationRequestHandler application) {
        _MockRequest request = new _MockRequest();
        application.handleRequest(request);
        return request.getOutput();
    }

    public void testTextInputOnShowsTheValueEscapedOnce() {
        bean.setName("a&b<c");
        String page = render(application(new Component() {
            public void renderOn(Renderer r) {
                r.textInputOn(bean, "name");
            }
        }));
        // Double escaping would give a&amp;amp;b, so finding this text shows the value was escaped
        // exactly once.
        assertTrue(page, page.indexOf("value=\"a&amp;b&lt;c\"") != -1);
    }

    public void testSelectOnPreselectsTheModelsValue() {
        bean.setName("a&b");
        String page = render(application(new Component() {
            public void renderOn(Renderer r) {
                r.selectOn(Arrays.asList(new String[]{"c", "a&b"}), bean, "name");
            }
        }));
        // (?s) lets . cross the newlines _MockRequest adds after each print; the selected option
        // must show the escaped model value a&amp;b.
        assertTrue(page, page.matches("(?s).*<option [^>]*selected[^>]*>a&amp;b</option>.*"));
    }

    public void testRequiredFieldOnAnEmptyAndAFilledProperty() {
        final Validator validator = new RequiredField(bean, "name", "Name");
        ApplicationRequestHandler application = application(new Component() {
            public void renderOn(final Renderer r) {
                if (!validator.isValid()) {
                    r.text(validator.getMessage());
                }
                r.form(new F() {
                    public void f() {
                        r.textInputOn(bean, "name");
                        r.submit("Save", new MethodCaller(validator, "validate"));
                    }
                });
            }
        });
        // Renders the form first; the post then uses 10000 and 9999 as the names the test expects
        // the input and the Save button to have.
        render(application);
        _MockRequest request = new _MockRequest();
        // A value of a lone space is expected to fail the required check.
        request.setParameter("10000", " ");
        request.setParameter("9999", "Save");
        application.handleRequest(request);
        assertTrue(render(application).indexOf("Name is a required field.") != -1);

        // Save stays set in the reused request, so validate runs again and no message should
        // remain.
        request.setParameter("10000", "Ann");
        application.handleRequest(request);
        assertEquals(-1, render(application).indexOf("required"));
    }
}
