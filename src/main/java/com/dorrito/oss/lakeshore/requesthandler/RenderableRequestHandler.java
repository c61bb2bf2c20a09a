/*
 * Base class for handlers that render components. It holds a HandlerContext and forwards to it the
 * registration of static, application and generic handlers and the creation of renderers.
 * Subclasses supply callback registration, id generation and callback execution. Child handlers
 * built with the parent constructor reuse the parent's context, so parent and child register into
 * the same place.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import com.dorrito.oss.lakeshore.ActionCallBack;
import com.dorrito.oss.lakeshore.CallBack;
import com.dorrito.oss.lakeshore.Controller;
import com.dorrito.oss.lakeshore.HandlerContext;
import com.dorrito.oss.lakeshore.Renderer;

import java.util.Map;

public abstract class RenderableRequestHandler implements RequestHandler {

    protected HandlerContext handlerContext;

    public RenderableRequestHandler(RenderableRequestHandler parent) {
        // The parent must be non-null; only its context reference is copied, not the parent
        // itself.
        this(parent.handlerContext);
    }
    
    public RenderableRequestHandler(HandlerContext handlerContext) {
        this.handlerContext = handlerContext;
    }

    public abstract Integer registerCallBack(CallBack action);

    public abstract Integer registerActionCallBack(CallBack action);

    public abstract void registerBackActionCallBack(CallBack action);

    public abstract String registerDependentRequestHandler(RequestHandler dependentRequestHandler);

    public abstract String nextId();

    public String registerStaticRequestHandler(String resourceName) {
        return handlerContext.registerStaticRequestHandler(resourceName);
    }

    public ActionCallBack createActionCallBack(CallBack action) {
        return new ActionCallBack(handlerContext, action);
    }

    protected Renderer newRenderer(RequestHandler requestHandler) {
        return handlerContext.newRenderer(requestHandler);
    }

    public String registerRequestHandler(RequestHandler requestHandler) {
        return handlerContext.registerRequestHander(requestHandler);
    }
    
    public void unregisterRequestHandler(String requestHandlerKey) {
        handlerContext.unregisterRequestHandler(requestHandlerKey);
    }
    
    public String registerApplication(Controller controller) {
        // Wraps the controller in a new application handler built on this same context, registers
        // it, and returns the key from that registration.
        return handlerContext.registerRequestHander(new ApplicationRequestHandler(handlerContext, controller, true, null));
    }
    
    public abstract void executeCallbacks(Map parameterMap);
    
}
