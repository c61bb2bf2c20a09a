/*
 * Exercises ApplicationRequestHandler end to end, with _MockRequest in place of a servlet request.
 * Each handleRequest call stands for one client round trip. A request with no parameter set
 * renders the current component. After a parameter is set, the handler answers with a redirect
 * instead of output, and a new _MockRequest is used for the next step. Assertions check rendered
 * text, redirect paths, and whether dependent handlers are registered in the HandlerContext.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import com.dorrito.oss.lakeshore.CallBack;
import com.dorrito.oss.lakeshore.Component;
import com.dorrito.oss.lakeshore.HandlerContext;
import com.dorrito.oss.lakeshore.Renderer;
import com.dorrito.oss.lakeshore.Task;
import com.dorrito.oss.lakeshore._ControllerTest;
import com.dorrito.oss.lakeshore.widget.Dialog;

import junit.framework.TestCase;

public class _ApplicationRequestHandlerTest extends TestCase {

    /**
     * JUnit 3 builds a new test-case instance for each test method, so every test gets its own
     * context; its "/unittest" prefix shows up in the keys that registration returns.
     */
    private HandlerContext handlerContext = new HandlerContext("/unittest", Renderer.class.getName(), "", false, null);
    
    public void testRegisterDependentRequestHandler() {
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, new _ControllerTest.DummyController(), false, null);
        
        // A null LiveBlock is enough here, because the dependent is only registered and never
        // asked to handle a request.
        LiveRequestHandler dependent = new LiveRequestHandler(requestHandler, null);
        
        String dependentKey = requestHandler.registerDependentRequestHandler(dependent);
        // The key is returned with the context prefix, while getRequestHandler looks up the bare
        // key, so the prefix is stripped first.
        dependentKey = dependentKey.replaceFirst("/unittest", "");

        assertEquals(dependent, handlerContext.getRequestHandler(dependentKey));
        
        // The null assertion below proves that clearing dependents also removes them from the
        // shared context.
        requestHandler.clearDependents();

        assertNull(handlerContext.getRequestHandler(dependentKey));
    }

    public void testHandleRequest() {
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, new Dialog("Dialog"), false, null);

        _MockRequest mockRequest = new _MockRequest();

        requestHandler.handleRequest(mockRequest);

        // (?s) lets "." match line breaks, so the pattern finds the text anywhere in multi-line
        // output.
        assertTrue(mockRequest.getOutput().matches("(?s).*Dialog.*"));
    }

    public void testRedirect() {
        Task controller = new Task() {
            public Object go() {
                call(Dialog.message("One"));
                call(Dialog.message("Two"));
                return null;
            }
        };
        // The third argument is false here; testBackEnabled passes true and expects redirects with
        // a ",n" suffix.
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, controller, false, null);

        _MockRequest mockRequest = new _MockRequest();

        // Start
        requestHandler.handleRequest(mockRequest);
        assertTrue(mockRequest.getOutput().matches("(?s).*One.*"));

        // 'Next'
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);
        // Acting on a step gives a redirect rather than output; rendering "Two" needs the separate
        // request that follows.
        assertEquals("/mock/@123", mockRequest.getRedirect());

        mockRequest = new _MockRequest();

        // Redirect Result
        requestHandler.handleRequest(mockRequest);
        assertTrue(mockRequest.getOutput().matches("(?s).*Two.*"));

    }

    public void testBackEnabled() {
        Task controller = new Task() {
            public Object go() {
                call(Dialog.message("One"));
                call(Dialog.message("Two"));
                call(Dialog.message("Three"));
                return null;
            }
        };
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, controller, true, null);

        _MockRequest mockRequest = new _MockRequest();

        // Start
        requestHandler.handleRequest(mockRequest);
        assertTrue(mockRequest.getOutput().matches("(?s).*One.*"));

        // 'Next'
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);
        // With the third argument true, the suffix counts completed steps: ",0" after the first
        // and ",1" after the second.
        assertEquals("/mock/@123,0", mockRequest.getRedirect());

        mockRequest = new _MockRequest();

        // Show 'Two'
        requestHandler.handleRequest(mockRequest);
        assertTrue(mockRequest.getOutput().matches("(?s).*Two.*"));

        // Hit next for 'Two'
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);
        assertEquals("/mock/@123,1", mockRequest.getRedirect());
    }

    public void testTrappedBack() {

        // Records whether the onBack callback has run; it is final so the anonymous classes can
        // capture it.
        final StringBuffer buffer = new StringBuffer();
        final Component backComponent = new Component() {
            public void renderOn(Renderer r) {
                r.text("Three");
                r.onBack(new CallBack() {
                    public void execute(String value) {
                        buffer.append("X");
                    }
                });
            }
        };

        Task controller = new Task() {
            public Object go() {
                call(Dialog.message("One"));
                call(Dialog.message("Two"));

                // The third step is the component that registers an onBack callback.
                call(backComponent);

                return null;
            }
        };
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, controller, true, null);

        _MockRequest mockRequest = new _MockRequest();

        // Start
        requestHandler.handleRequest(mockRequest);

        // 'Next'
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);

        mockRequest = new _MockRequest();

        // Show 'Two'
        requestHandler.handleRequest(mockRequest);

        // Hit next for 'Two'
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);

        mockRequest = new _MockRequest();

        // Show back component
        requestHandler.handleRequest(mockRequest);
        assertTrue(mockRequest.getOutput().matches("(?s).*Three.*"));
        // Rendering the back-trapping component alone must not fire its callback.
        assertEquals("", buffer.toString());

        mockRequest.setRequestURI("/mock/@123,0");
        // The same mock now asks for an earlier step's URI while step three is showing. The
        // expectations are that onBack runs exactly once and that the redirect stays at ",2", the
        // current step, rather than moving back.
        requestHandler.handleRequest(mockRequest);
        assertEquals("X", buffer.toString());
        assertEquals("/mock/@123,2", mockRequest.getRedirect());

    }

    public void testPathInfo() {
        
        Component inner = new Component() {
            public void renderOn(Renderer r) {
                r.anchor("", answerAction());
            }
        };

        Component outer = new Component() {
            public void renderOn(Renderer r) {
                // callAction's second argument becomes a path segment, as the expected
                // "category1/item1" redirect shows.
                r.anchor("", callAction(inner, "item1"));
                r.anchor("", answerAction());
            }
        };
        
        Task task = new Task() {
            public Object go() {
                call(outer, "category1");
                call(Dialog.message("no category"));
                return null;
            }
        };
        
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, task, false, null);

        _MockRequest mockRequest = new _MockRequest();

        // Start
        requestHandler.handleRequest(mockRequest);
        // The very first request already yields a redirect whose path carries "category1" from
        // call(outer, "category1").
        assertEquals("/mock/category1/@123", mockRequest.getRedirect());
        
        // Show outer
        requestHandler.handleRequest(mockRequest);

        // Show inner
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);
        assertEquals("/mock/category1/item1/@123", mockRequest.getRedirect());

        // Pop the inner show outer again
        mockRequest = new _MockRequest();
        requestHandler.handleRequest(mockRequest);
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);
        // Answering inner drops the "item1" segment and leaves outer's "category1".
        assertEquals("/mock/category1/@123", mockRequest.getRedirect());
        
        // Pop the outer back to the end
        mockRequest = new _MockRequest();
        requestHandler.handleRequest(mockRequest);
        mockRequest.setParameter("9999", "");
        requestHandler.handleRequest(mockRequest);
        // Answering outer removes "category1" and leaves the base path while the task goes on to
        // its message dialog.
        assertEquals("/mock/@123", mockRequest.getRedirect());
        
    }
    
    public void testPathInfoClearDelegate() {
        
        Component inner = new Component() {
            public void renderOn(Renderer r) {
                r.anchor("", answerAction());
            }
        };
        
        Component outer = new Component() {
            public void renderOn(Renderer r) {
                r.anchor("item1", callAction(inner, "item1"));
                r.anchor("answer", answerAction());
            }
        };
        
        Component main = new Component() {
            
            // Calling through body.callAction makes outer take body's place, so the outer and
            // inner segments hang off this body.
            private Component body = Dialog.message("home-body");
            
            public void renderOn(Renderer r) {
                r.render(body);
                // The home anchor clears body's delegate twice; the final assertion expects both
                // "category1" and "item1" to be gone from the redirect afterwards.
                r.anchor("home", new CallBack () {
                    public void execute(String dummy) {
                        body.clearDelegate();
                        body.clearDelegate();
                    }
                });
                r.anchor("outer", body.callAction(outer, "category1"));
            }
        };
        
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, main, false, null);

        _MockRequest mockRequest = new _MockRequest();

        // Start
        requestHandler.handleRequest(mockRequest);
        
        // Show outer
        mockRequest.setParameter("9998", "");
        requestHandler.handleRequest(mockRequest);
        // Opening outer through body puts "category1" in the path, as it does in testPathInfo.
        assertEquals("/mock/category1/@123", mockRequest.getRedirect());
        
        // Show inner
        mockRequest = new _MockRequest();
        requestHandler.handleRequest(mockRequest);
        mockRequest.setParameter("10000", "");
        requestHandler.handleRequest(mockRequest);
        assertEquals("/mock/category1/item1/@123", mockRequest.getRedirect());

        // Clear the home item to restore first home path component
        mockRequest = new _MockRequest();
        requestHandler.handleRequest(mockRequest);
        mockRequest.setParameter("9999", "");
        requestHandler.handleRequest(mockRequest);
        assertEquals("/mock/@123", mockRequest.getRedirect());

        
    }
}
