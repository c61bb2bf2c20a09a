/*
 * Drives Controller call and answer through ActionCallBack in separate steps, each one a callback
 * executed from the test thread. The tests check the active controller, the value a pending call
 * returns and where exceptions surface; most also check that the handler context ends with nothing
 * parked. A pause between steps gives worker threads time to move on.
 */
package com.dorrito.oss.lakeshore;

import junit.framework.TestCase;

public class _ActionCallBackTest extends TestCase {
    private HandlerContext handlerContext;

    protected void setUp() throws Exception {
        // Renderer must offer a constructor taking a RenderableRequestHandler, or this constructor
        // throws.
        handlerContext = new HandlerContext("", Renderer.class.getName(), DummyController.class.getName(), false, null);
    }

    public void testSimple() {
        final Controller one = new DummyController();
        final Controller two = new DummyController();

        CallBack callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                one.call(two);
            }
        });
        // The call leaves this step's thread parked, so two stays active until the second step
        // answers.
        callBack.execute(null);
        catchUpMainThread();
        assertTrue(one.activeController() == two);
        callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                two.answer(null);
            }
        });
        callBack.execute(null);
        catchUpMainThread();
        assertTrue(one.activeController() == one);
        // Answering resumed and ended the parked thread, so nothing remains tracked.
        assertTrue(handlerContext.isEmpty());
    }

    public void testReturnValue() {
        final Controller one = new DummyController();
        final Controller two = new DummyController();
        final Object[] returnValue = {null};

        CallBack callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                returnValue[0] = one.call(two);
            }
        });
        callBack.execute(null);
        catchUpMainThread();
        // Still null because call has not returned yet; it returns answerValue on the parked
        // thread once two answers.
        assertNull(returnValue[0]);
        final Object answerValue = new Object();
        callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                two.answer(answerValue);
            }
        });
        callBack.execute(null);
        catchUpMainThread();
        assertEquals(answerValue, returnValue[0]);
        assertTrue(handlerContext.isEmpty());
    }

    public void testExceptionBeforeCall() {
        CallBack callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                throw new RuntimeException();
            }
        });
        try {
            // With no call made, the exception reaches execute's caller directly.
            callBack.execute(null);
            fail("exception expected");
        } catch (RuntimeException e) {
        }
        catchUpMainThread();
        assertTrue(handlerContext.isEmpty());
    }

    public void testExceptionAfterCall() {
        final Controller one = new DummyController();
        final Controller two = new DummyController();
        CallBack callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                one.call(two);
                throw new RuntimeException();
            }
        });
        callBack.execute(null);
        catchUpMainThread();
        callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                two.answer(null);
            }
        });
        try {
            // Answering resumes the first step's thread, which throws after call returns; the
            // exception surfaces in this second execute.
            callBack.execute(null);
            fail("exception expected");
        } catch (RuntimeException e) {
        }
        catchUpMainThread();
        assertTrue(handlerContext.isEmpty());
    }

    public void testNestedCallsException() {
        final Controller one = new DummyController();
        final Controller two = new DummyController();
        final Controller three = new DummyController();
        final boolean[] flag = {true};

        CallBack callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                one.call(two);
                flag[0] = false;
            }
        });
        callBack.execute(null);
        catchUpMainThread();
        callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                two.call(three);
                throw new RuntimeException();
            }
        });
        // One now delegates to two and two delegates to three, with both steps' threads parked.
        callBack.execute(null);
        catchUpMainThread();
        assertEquals(three, one.activeController());
        callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                three.answer(null);
            }
        });
        try {
            // Answering resumes the second step's thread, which throws; the exception surfaces
            // here while the first step stays parked.
            callBack.execute(null);
            fail("exception expected");
        } catch (RuntimeException e) {

        }
        catchUpMainThread();
        // flag stays true because one's call never returned, and two is active again after three
        // answered.
        assertTrue(flag[0]);
        assertEquals(two, one.activeController());
    }

    public void testClearDelegate() {
        final Controller one = new DummyController();
        final Controller two = new DummyController();
        CallBack callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                one.call(two);
            }
        });
        callBack.execute(null);
        catchUpMainThread();
        assertEquals(two, one.activeController());
        callBack = new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                one.clearDelegate();
            }
        });
        // Clearing the delegate makes one active again and leaves nothing parked.
        callBack.execute(null);
        catchUpMainThread();
        assertEquals(one, one.activeController());
        assertTrue(handlerContext.isEmpty());

    }

    /**
     * Sleeps one millisecond so worker threads can settle between steps.
     */
    private void catchUpMainThread() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Minimal concrete controller with empty rendering.
     */
    static class DummyController extends Controller {
        public void renderOn(Renderer r) {

        }
    }
}
