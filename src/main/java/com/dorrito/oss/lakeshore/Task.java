/*
 * A Task that is still active at render time runs go() through an action callback and answers with
 * its result, then renders whichever controller is active.
 */
package com.dorrito.oss.lakeshore;

public abstract class Task extends Controller {
    public void renderOn(Renderer r) {
        if (activeController() == this) {
            getRequestHandler().createActionCallBack(new CallBack() {
                public void execute(String value) {
                    Task.this.answer(go());
                }
            }).execute(null);
        }
        activeController().renderOn(r);
    }

    public abstract Object go();
}
