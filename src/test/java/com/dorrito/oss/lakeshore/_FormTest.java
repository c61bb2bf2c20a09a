/*
 * Tests how a callback request turns posted parameters into callbacks: value callbacks run before
 * the action, checkbox defaults, several values in one parameter, image-submit coordinates,
 * default actions and failing actions. Each test first renders a component once, so that its keys
 * are registered from 10000 downward in render order. It then posts parameters named by those
 * keys.
 */
package com.dorrito.oss.lakeshore;

import com.dorrito.oss.lakeshore.requesthandler.ApplicationRequestHandler;
import com.dorrito.oss.lakeshore.requesthandler._MockRequest;

import java.util.Arrays;

import junit.framework.TestCase;

public class _FormTest extends TestCase {
    private StringBuffer log = new StringBuffer();

    /**
     * Logs the given text, or the received value when text is null.
     */
    private CallBack logging(final String text) {
        return new CallBack() {
            public void execute(String value) {
                log.append(text == null ? value : text);
            }
        };
    }

    private ApplicationRequestHandler rendered(Controller root) {
        ApplicationRequestHandler application = _RendererTest.application(root);
        _RendererTest.render(application);
        return application;
    }

    /**
     * Parameters come as name, value pairs.
     */
    private _MockRequest post(ApplicationRequestHandler application, String[] parameters) {
        _MockRequest request = new _MockRequest();
        for (int i = 0; i < parameters.length; i += 2) {
            request.setParameter(parameters[i], parameters[i + 1]);
        }
        application.handleRequest(request);
        return request;
    }

    public void testValuesAreSetBeforeTheActionAndAnUncheckedBoxSetsFalse() {
        final _RendererTest.Bean bean = new _RendererTest.Bean();
        ApplicationRequestHandler application = rendered(new Component() {
            public void renderOn(Renderer r) {
                r.textInputOn(bean, "name");
                r.checkboxOn(bean, "checked");
                r.submit("Save", new CallBack() {
                    public void execute(String value) {
                        log.append(bean.getName()).append(bean.getChecked());
                    }
                });
            }
        });
        // Key 10000 is the text input, 9999 the checkbox and 9998 the submit. With no plain 9999
        // present, the checkbox's default sends false. Both values are set before the action reads
        // the bean.
        post(application, new String[]{"10000", "Ann", "9999:default", "false", "9998", "Save"});
        assertEquals("Annfalse", log.toString());
    }

    public void testMultiSelectRunsItsCallBackForEachValue() {
        ApplicationRequestHandler application = rendered(new Component() {
            public void renderOn(Renderer r) {
                r.multiSelect(Arrays.asList(new String[]{"a", "b", "c"}), null, logging(null));
            }
        });
        _MockRequest request = new _MockRequest();
        // Two values of one parameter run the callback once each, in order.
        request.setParameter("10000", new String[]{"a", "c"});
        application.handleRequest(request);
        assertEquals("ac", log.toString());
    }

    public void testImageSubmitCoordinatesStandForItsAction() {
        ApplicationRequestHandler application = rendered(new Component() {
            public void renderOn(Renderer r) {
                r.imageSubmit("go.png", "Go", logging("image"));
            }
        });
        // keyOf strips .x and .y, so both names mean 10000. The first becomes the action; because
        // its value is not empty, the second does not replace it, so the action runs only once.
        post(application, new String[]{"10000.x", "3", "10000.y", "4"});
        assertEquals("image", log.toString());
    }

    public void testDefaultActionRunsOnlyWhenNoOtherActionCame() {
        ApplicationRequestHandler application = rendered(new Component() {
            public void renderOn(Renderer r) {
                r.defaultAction(logging("default"));
                r.submit("Go", logging("submit"));
            }
        });
        // Whichever of the two comes first, the submit wins. An empty default value gives way to
        // it, and a non-empty Go is never replaced.
        post(application, new String[]{"10000", "", "9999", "Go"});
        assertEquals("submit", log.toString());
        // Renders again so the keys are handed out afresh before the next post.
        _RendererTest.render(application);
        // Only the default action came, so it runs.
        post(application, new String[]{"10000", ""});
        assertEquals("submitdefault", log.toString());
    }

    private static final CallBack FAILING = new CallBack() {
        public void execute(String value) {
            throw new IllegalStateException();
        }
    };

    public static class RecoverableController extends Component implements Recoverable {
        private Exception error;

        public void renderOn(Renderer r) {
            r.anchor("fail", FAILING);
        }

        public void onError(Exception e) {
            error = e;
        }
    }

    public void testAFailingActionIsToldToARecoverableRootAndThrownOtherwise() {
        RecoverableController root = new RecoverableController();
        _MockRequest request = post(rendered(root), new String[]{"10000", ""});
        // Nothing has been called, so root.getPath() is empty and the redirect is the mock's base
        // path and key. No step is appended, which shows trapBack is off.
        assertEquals("/mock/@123", request.getRedirect());
        // The root is told of an error whose cause is the IllegalStateException that was thrown.
        assertTrue(root.error.getCause() instanceof IllegalStateException);

        try {
            post(rendered(new Component() {
                public void renderOn(Renderer r) {
                    r.anchor("fail", FAILING);
                }
            }), new String[]{"10000", ""});
            fail("exception expected");
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
