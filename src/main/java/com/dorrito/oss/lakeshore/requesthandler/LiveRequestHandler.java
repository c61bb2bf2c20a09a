/*
 * Answers a partial-page request. It runs the callbacks named in the request, renders the
 * LiveBlock into a new renderer, and prints the result as an XML document. Callback registration,
 * dependent handlers and id generation all go to the parent, so these live in the parent's
 * registry. super(parent) also shares the parent's handlerContext. The current request is held
 * only while handleRequest runs.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import com.dorrito.oss.lakeshore.CallBack;
import com.dorrito.oss.lakeshore.LiveBlock;
import com.dorrito.oss.lakeshore.Renderer;

import java.util.Map;

public class LiveRequestHandler extends RenderableRequestHandler {

    private LiveBlock liveBlock;
    private RenderableRequestHandler parent;
    private Request currentRequest;
    
    public LiveRequestHandler(RenderableRequestHandler parent, LiveBlock liveBlock) {
        super(parent);
        this.parent = parent;
        this.liveBlock = liveBlock;
    }

    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.RequestHandler#handleRequest(com.dorrito.oss.lakeshore.requesthandler.Request)
     */
    public void handleRequest(Request request) {
        // Kept so getSessionAttribute can reach the session while the block renders; it is cleared
        // once output is written.
        currentRequest = request;
        
        // Callbacks run before rendering, so the block renders the state left after those actions.
        executeCallbacks(request.getParameterMap());
        
        Renderer r = newRenderer(this);
        r.setIe7ScriptEnabled(false);
        
        // The request must carry an "s" parameter, because getParameter indexes its first value.
        liveBlock.execute(r, request.getParameter("s") );
        
        request.print("<?xml version=\"1.0\" encoding=\"" + request.getCharacterEncoding() + "\"?>");
        request.setContentType("text/xml");
        request.print( EntityParser.replaceCharacterWithNumberEntities(r.html()) );
        
        currentRequest = null;
    }
    
    public void executeCallbacks(Map parameterMap) {
        parent.executeCallbacks(parameterMap);
    }
    
    public Integer registerCallBack(CallBack action) {
        return parent.registerCallBack(action);
    }

    public Integer registerActionCallBack(CallBack action) {
        return parent.registerActionCallBack(action);
    }

    public void registerBackActionCallBack(CallBack action) {
        parent.registerBackActionCallBack(action);
    }

    public String registerDependentRequestHandler(RequestHandler dependentRequestHandler) {
        return parent.registerDependentRequestHandler(dependentRequestHandler);
    }

    public String nextId() {
        return parent.nextId();
    }

    public Object getSessionAttribute(String key) {
        
        // Valid only during handleRequest, because currentRequest is null at any other time.
        return currentRequest.getSessionAttribute(key);
    }
}
