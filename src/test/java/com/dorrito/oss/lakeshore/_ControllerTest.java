/*
 * Tests two things: that rendering follows a call to the called controller, and that the thread
 * manager wakes a caller whose wake-up comes before it has begun to wait.
 */
package com.dorrito.oss.lakeshore;

import com.dorrito.oss.lakeshore.requesthandler.ApplicationRequestHandler;
import com.dorrito.oss.lakeshore.requesthandler._MockRequest;
import com.dorrito.oss.lakeshore.widget.Dialog;

import junit.framework.TestCase;

public class _ControllerTest extends TestCase {

    public static class DummyController extends Controller {
        public void renderOn(Renderer r) {
        }
    }

    public void testRenderShowsTheActiveControllerNotTheCaller() {
        Component caller = new Component() {
            public void renderOn(Renderer r) {
                // This anchor's action gets key 10000, because it is the first key the render
                // hands out.
                r.anchor("caller", callAction(Dialog.message("callee"), null));
            }
        };
        HandlerContext handlerContext = new HandlerContext("", Renderer.class.getName(), "", false, null);
        ApplicationRequestHandler requestHandler = new ApplicationRequestHandler(handlerContext, caller, false, null);

        _MockRequest request = new _MockRequest();
        requestHandler.handleRequest(request);
        assertTrue(request.getOutput().matches("(?s).*caller.*"));

        // Posting key 10000 runs the anchor's action, which calls the dialog. This request now
        // carries a callback key, so a fresh request is needed to get a render.
        request.setParameter("10000", "");
        requestHandler.handleRequest(request);

        request = new _MockRequest();
        requestHandler.handleRequest(request);
        // The caller's own output is gone, because render draws only the active controller.
        assertTrue(request.getOutput().matches("(?s).*callee.*"));
        assertFalse(request.getOutput().matches("(?s).*caller.*"));
    }

    public void testStartCallerWakesACallerNotYetWaiting() throws InterruptedException {
        final Controller caller = new DummyController();
        final ThreadManager threadManager = new ThreadManager() {
            // Delays the caller's wait so that startCaller, running on another thread, arrives
            // first.
            protected void waitOnCaller(Controller controller) {
                try {
                    // startCaller comes while the caller is still on its way to the wait
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                super.waitOnCaller(controller);
            }
        };
        threadManager.execute(new Runnable() {
            public void run() {
                threadManager.pauseCaller(caller);
            }
        }, "caller");
        Thread starting = new Thread() {
            public void run() {
                threadManager.startCaller(caller);
            }
        };
        starting.start();
        // The test fails if startCaller is still running after five seconds.
        starting.join(5000);
        assertFalse(starting.isAlive());
    }
}
