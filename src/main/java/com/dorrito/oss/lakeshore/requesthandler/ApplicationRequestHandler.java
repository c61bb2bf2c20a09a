/*
 * Answers the requests of one application: the root controller and what it calls. A request that
 * carries callback keys runs them and redirects to the current URL; any other request renders the
 * root. Every full render hands out callback keys from 10000 downward and drops those of the render
 * before it; a live render registers through its parent and goes on counting.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import com.dorrito.oss.lakeshore.CallBack;
import com.dorrito.oss.lakeshore.Controller;
import com.dorrito.oss.lakeshore.HandlerContext;
import com.dorrito.oss.lakeshore.Recoverable;
import com.dorrito.oss.lakeshore.Renderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ApplicationRequestHandler extends RenderableRequestHandler {
    private static final int FIRST_KEY = 10000;

    private Controller root;
    private boolean trapBack;
    private String characterEncoding;
    private int nextKey = FIRST_KEY;
    private int nextId = 0;
    /**
     * The number of steps handed out in redirects, with trapBack.
     */
    private int step = 0;
    private Map callBacks = new HashMap();
    private Map actionCallBacks = new HashMap();
    private List backActionCallBacks = new LinkedList();
    private List dependents = new LinkedList();
    private Request currentRequest;

    public ApplicationRequestHandler(HandlerContext handlerContext, Controller root, boolean trapBack, String characterEncoding) {
        super(handlerContext);
        this.root = root;
        this.trapBack = trapBack;
        this.characterEncoding = characterEncoding;
        root.setRequestHandler(this);
    }

    public Integer registerCallBack(CallBack action) {
        Integer key = new Integer(nextKey--);
        callBacks.put(key.toString(), action);
        return key;
    }

    public Integer registerActionCallBack(CallBack action) {
        Integer key = new Integer(nextKey--);
        actionCallBacks.put(key.toString(), createActionCallBack(action));
        return key;
    }

    public void registerBackActionCallBack(CallBack action) {
        backActionCallBacks.add(createActionCallBack(action));
    }

    public String registerDependentRequestHandler(RequestHandler dependentRequestHandler) {
        String uri = handlerContext.registerRequestHander(dependentRequestHandler);
        dependents.add(uri);
        return uri;
    }

    public void clearDependents() {
        for (Iterator iterator = dependents.iterator(); iterator.hasNext();) {
            unregisterRequestHandler((String) iterator.next());
        }
        dependents.clear();
    }

    public String nextId() {
        return "lake" + nextId++;
    }

    public void handleRequest(Request request) {
        // kept so that callbacks reach the uploaded files and the session
        currentRequest = request;
        if (isBackRequest(request.getRequestURI())) {
            for (Iterator iterator = backActionCallBacks.iterator(); iterator.hasNext();) {
                ((CallBack) iterator.next()).execute(null);
            }
            request.sendRedirect(currentUri(request));
        } else if (carriesCallBacks(request.getParameterMap())) {
            try {
                executeCallbacks(request.getParameterMap());
            } catch (RuntimeException e) {
                if (!(root instanceof Recoverable)) {
                    throw e;
                }
                ((Recoverable) root).onError(e);
            }
            request.sendRedirect(currentUri(request));
        } else {
            render(request);
        }
        currentRequest = null;
    }

    /**
     * Runs the value callbacks of the parameters, each value of a parameter in turn, then one
     * action, last. A checkbox's "KEY:default" gives KEY's callback "false" when KEY itself is
     * absent; an image submit's "KEY.x" and "KEY.y" stand for KEY. A default action, sent with no
     * value by every submission of its form, runs only when no other action came.
     */
    public void executeCallbacks(Map parameterMap) {
        CallBack action = null;
        String actionValue = null;
        for (Iterator iterator = parameterMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String name = (String) entry.getKey();
            String key = keyOf(name);
            String[] values = (String[]) entry.getValue();
            if (callBacks.containsKey(key)) {
                if (!name.endsWith(":default") || !parameterMap.containsKey(key)) {
                    for (int i = 0; i < values.length; i++) {
                        ((CallBack) callBacks.get(key)).execute(values[i]);
                    }
                }
            } else if (actionCallBacks.containsKey(key) && (action == null || actionValue.length() == 0)) {
                action = (CallBack) actionCallBacks.get(key);
                actionValue = values[0];
            }
        }
        if (action != null) {
            action.execute(actionValue);
        }
    }

    private static String keyOf(String parameterName) {
        return parameterName.replaceFirst("(\\.[xy]|:default)$", "");
    }

    private boolean carriesCallBacks(Map parameterMap) {
        for (Iterator iterator = parameterMap.keySet().iterator(); iterator.hasNext();) {
            String key = keyOf((String) iterator.next());
            if (callBacks.containsKey(key) || actionCallBacks.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid only while handleRequest runs.
     *
     * @param key the value that a file input's callback gets
     */
    public UploadedFile getUploadedFile(String key) {
        return currentRequest.getUploadedFile(key);
    }

    public Object getSessionAttribute(String key) {
        return currentRequest.getSessionAttribute(key);
    }

    private boolean isBackRequest(String requestUri) {
        return trapBack && requestUri.matches(".*,[0-9]+")
            && Integer.parseInt(requestUri.substring(requestUri.lastIndexOf(",") + 1)) < step - 1;
    }

    private void render(Request request) {
        callBacks.clear();
        actionCallBacks.clear();
        backActionCallBacks.clear();
        clearDependents();
        nextKey = FIRST_KEY;
        nextId = 0;

        Renderer r = newRenderer(this);
        r.render(root);

        String requestUri = request.getRequestURI();
        String requestPath = requestUri.substring(request.getBasePath().length(), requestUri.indexOf("/@"));
        if (!root.getPath().equals(requestPath)) {
            request.sendRedirect(currentUri(request));
        } else {
            if (characterEncoding != null) {
                request.setCharacterEncoding(characterEncoding);
            }
            request.setContentType("text/html");
            request.dontCache();
            request.print(r.html());
        }
    }

    /**
     * @return the base path, the path names of the called controllers, the key of the request URI
     * and, with trapBack, the next step
     */
    private String currentUri(Request request) {
        String requestUri = request.getRequestURI();
        String key = requestUri.substring(requestUri.indexOf("/@") + 2).replaceFirst(",.*", "");
        return request.getBasePath() + root.getPath() + "/@" + key + (trapBack ? "," + step++ : "");
    }
}
