package com.dorrito.oss.lakeshore;

public abstract class Component extends Controller {
    /**
     * @return an action that calls the controller, adding pathName to the URL
     */
    public CallBack callAction(final Controller controller, final String pathName) {
        return new CallBack() {
            public void execute(String value) {
                call(controller, pathName);
            }
        };
    }

    public CallBack answerAction() {
        return new CallBack() {
            public void execute(String value) {
                answer(null);
            }
        };
    }
}
