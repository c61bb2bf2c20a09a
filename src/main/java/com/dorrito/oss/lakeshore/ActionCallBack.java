package com.dorrito.oss.lakeshore;

/**
 * Runs a callback on a controller thread, so that it can call and answer.
 */
public class ActionCallBack implements CallBack {
    private HandlerContext handlerContext;
    private CallBack callBack;

    public ActionCallBack(HandlerContext handlerContext, CallBack callBack) {
        this.handlerContext = handlerContext;
        this.callBack = callBack;
    }

    public void execute(String value) {
        handlerContext.executeCallBack(callBack, value);
    }
}
