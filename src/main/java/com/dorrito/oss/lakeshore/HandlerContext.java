/*
 * Routes servlet requests to request handlers registered under random or named keys, and starts a
 * new application when a request names no known handler. handleRequest pulls a "/@key" segment out
 * of the path info and looks it up in the handler map that the registerRequestHander methods fill.
 * With no match, it builds the application from context, request, cookie and header data,
 * registers an ApplicationRequestHandler for it and redirects to the new URI. Callbacks run on
 * threads tracked by the ThreadManager, which is cleaned up when this object is unbound from its
 * HTTP session.
 */
package com.dorrito.oss.lakeshore;

import com.dorrito.oss.lakeshore.requesthandler.ApplicationRequestHandler;
import com.dorrito.oss.lakeshore.requesthandler.HttpRequest;
import com.dorrito.oss.lakeshore.requesthandler.RenderableRequestHandler;
import com.dorrito.oss.lakeshore.requesthandler.RequestHandler;
import com.dorrito.oss.lakeshore.requesthandler.StaticResourceRequestHandler;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class HandlerContext implements HttpSessionBindingListener {
    /**
     * Length of generated handler keys; each character is one of 52 letters, so there are 52^17
     * possible keys.
     */
    private static final int KEY_LENGTH = 17;

    private static Logger log = Logger.getLogger(HandlerContext.class.getName());
    private String baseUri;
    private String applicationName;
    private boolean trapBack;
    private String characterEncoding;
    private Constructor rendererConstructor;
    private ThreadManager threadManager = new ThreadManager();
    /**
     * Maps "/@"-prefixed keys to handlers; handleRequest looks keys up and
     * unregisterRequestHandler removes them in that same prefixed form.
     */
    private Map requestHandlers = new HashMap();
    /**
     * Maps a static resource name to the URI it was registered under, so each resource is
     * registered only once.
     */
    private Map staticRequestHandlers = new HashMap();
    private Random random = new SecureRandom();

    public HandlerContext(String baseUri, String rendererClassName, String applicationName, boolean trapBack, String characterEncoding) {
        this.baseUri = baseUri;
        this.applicationName = applicationName;
        this.trapBack = trapBack;
        this.characterEncoding = characterEncoding;
        try {
            // Resolved here so a missing renderer class or constructor fails when the context is
            // built rather than on the first render.
            rendererConstructor = Class.forName(rendererClassName).getConstructor(new Class[]{RenderableRequestHandler.class});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        log.info("Using handler content with base uri " + baseUri + " and renderer " + rendererClassName);
    }

    public String buildUri(String pathInfo) {
        return baseUri + pathInfo;
    }

    public Renderer newRenderer(RequestHandler requestHandler) {
        try {
            // The handler must be an instance of RenderableRequestHandler, the parameter type
            // resolved in the constructor; reflection failures are rethrown unchecked.
            return (Renderer) rendererConstructor.newInstance(new Object[]{requestHandler});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent) {
    }

    /**
     * The servlet container calls this when the object is removed from a session or the session
     * ends; it aborts threads still parked in the thread manager.
     */
    public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent) {
        threadManager.cleanUp();
    }

    public void executeCallBack(final CallBack callBack, final String value) {
        // The thread manager runs the callback on a new thread named after the value and blocks
        // until that thread releases its lock, then rethrows any exception the thread stored.
        threadManager.execute(new Runnable() {
            public void run() {
                callBack.execute(value);
            }
        }, "ActionCallBack - " + value);
    }

    public void handleRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServletContext servletContext) throws IOException {
        RequestHandler requestHandler = null;
        if (httpServletRequest.getPathInfo() != null) {
            // Key extraction example: for path info "/x/@Ab,12", "/@" sits at 2 and the last comma
            // at 6, so the key is "/@Ab". A comma at or before "/@" (or none, giving -1) makes the
            // key run to the end of the path; with no "/@" the substring starts at 0.
            int end = httpServletRequest.getPathInfo().lastIndexOf(",");
            end = end <= httpServletRequest.getPathInfo().indexOf("/@") ? httpServletRequest.getPathInfo().length() : end;
            String key = httpServletRequest.getPathInfo().substring(Math.max(0, httpServletRequest.getPathInfo().indexOf("/@")), end);
            requestHandler = getRequestHandler(key);
        }
        // No handler matched, so a fresh application is created and registered under a random key,
        // and the browser is redirected to its URI.
        if (requestHandler == null) {
            try {
                httpServletResponse.sendRedirect(registerRequestHander(new ApplicationRequestHandler(this, createApplication(servletContext, httpServletRequest), trapBack, characterEncoding)));
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the application's constructor arrive wrapped; a runtime
                // cause is rethrown as it is.
                if (e.getCause() != null && e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new RuntimeException(e);
            }
            catch (Exception e) {
                log.log(Level.SEVERE, "There was a problem creating the application", e);
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException(e);
            }
        } else {
            // The default encoding is applied only when the request declares none, and before the
            // handler reads any parameters, which the servlet API requires for it to take effect.
            if (httpServletRequest.getCharacterEncoding() == null && characterEncoding != null) {
                httpServletRequest.setCharacterEncoding(characterEncoding);
            }
            requestHandler.handleRequest(new HttpRequest(httpServletRequest, httpServletResponse, servletContext));
        }
    }

    private Controller createApplication(ServletContext servletContext, HttpServletRequest httpServletRequest) throws InstantiationException, IllegalAccessException, ClassNotFoundException, InvocationTargetException {
        // Starts from a copy of the Map stored as the "parameters" context attribute, so additions
        // leave the shared map unchanged; that attribute must be present. Later puts overwrite
        // same-named keys: a request parameter can replace a context-supplied value, and the fixed
        // keys below replace a request parameter of the same name.
        Map parameters = new HashMap((Map) servletContext.getAttribute("parameters"));
        addOptionalPathInfo(httpServletRequest, parameters);
        addOptionalRequestParameters(httpServletRequest, parameters);
        parameters.put("user.principle", httpServletRequest.getUserPrincipal());
        addOptionalCookieParameters(httpServletRequest, parameters);
        addOptionalContextParameters(servletContext, parameters);
        addOptionalContextAttributes(servletContext, parameters);
        addOptionalHeaders(httpServletRequest, parameters);
        try {
            // A constructor taking the parameter map is preferred; if none exists, the public
            // no-argument constructor is used and the map is dropped.
            Constructor constructor = Class.forName(applicationName).getConstructor(new Class[]{Map.class});
            return (Controller) constructor.newInstance(new Object[]{parameters});
        }
        catch (NoSuchMethodException e1) {
            if (parameters.size() > 0) {
                log.warning("Application was passed parameters, but there are no constructors that accept the parameter map.  Using default");
            }
            return (Controller) Class.forName(applicationName).newInstance();
        }
    }

    private void addOptionalHeaders(HttpServletRequest httpServletRequest, Map parameters) {
        Map headers = new HashMap();
        Enumeration names = httpServletRequest.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            headers.put(name, httpServletRequest.getHeader(name));
        }
        parameters.put("headers", headers);
    }

    private void addOptionalContextAttributes(ServletContext servletContext, Map parameters) {
        Map contextAttributes = new HashMap();
        Enumeration names = servletContext.getAttributeNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            contextAttributes.put(name, servletContext.getAttribute(name));
        }
        parameters.put("contextAttributes", contextAttributes);
    }


    private void addOptionalContextParameters(ServletContext servletContext, Map parameters) {
        Map contextParms = new HashMap();
        Enumeration enumeration = servletContext.getInitParameterNames();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            contextParms.put(key, servletContext.getInitParameter(key));
        }
        parameters.put("context", contextParms);
    }

    private void addOptionalRequestParameters(HttpServletRequest httpServletRequest, Map parameters) {
        for (Enumeration e = httpServletRequest.getParameterNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // getParameter yields only the first value of a multi-valued parameter; values go
            // straight into the top-level map.
            parameters.put(key, httpServletRequest.getParameter(key));
        }
    }

    private void addOptionalCookieParameters(HttpServletRequest httpServletRequest, Map parameters) {
        Map cookieMap = new HashMap();
        Cookie[] cookies = httpServletRequest.getCookies();
        // getCookies returns null when the request carries no cookies, hence the check; a later
        // cookie with a duplicate name replaces an earlier one.
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            Cookie cookie = cookies[i];
            cookieMap.put(cookie.getName(), cookie);
        }
        parameters.put("cookies", cookieMap);
    }

    private void addOptionalPathInfo(HttpServletRequest httpServletRequest, Map parameters) {
        String pathInfo = httpServletRequest.getPathInfo();
        if (pathInfo != null && pathInfo.length() > 0) {
            // Only the segments before "/@" become URL parameters: "/a/b/@Key" and "/a/b" both
            // give [a, b], while "/@Key" (marker at index 0) gives none, and no path_info entry is
            // added.
            int sessionStartIndex = pathInfo.indexOf("/@");
            String extraPathInfo;
            if (sessionStartIndex > 0) {
                extraPathInfo = pathInfo.substring(1, sessionStartIndex);
            } else if (sessionStartIndex == -1) {
                extraPathInfo = pathInfo.substring(1);
            } else {
                extraPathInfo = null;
            }
            if (extraPathInfo != null && extraPathInfo.length() > 0) {
                String[] urlParameters = extraPathInfo.split("/");
                parameters.put("path_info", new LinkedList(Arrays.asList(urlParameters)));
            }
        }
    }

    public String registerRequestHander(RequestHandler requestHandler) {
        return registerRequestHander(requestHandler, generateKey());
    }

    public String registerRequestHander(RequestHandler requestHandler, String key) {
        // Registering under an existing key replaces the earlier handler; the returned URI is the
        // base URI plus "/@" plus the key.
        key = "/@" + key;
        requestHandlers.put(key, requestHandler);
        return baseUri + key;
    }

    public String registerStaticRequestHandler(String name) {
        if (!staticRequestHandlers.containsKey(name)) {
            // The resource name itself is the key, so the URI stays the same: base URI + "/@" +
            // name.
            staticRequestHandlers.put(name, registerRequestHander(new StaticResourceRequestHandler(name), name));
        }
        return (String) staticRequestHandlers.get(name);
    }

    public void unregisterRequestHandler(String uri) {
        // Expects a URI returned by registration; stripping the base URI leaves the "/@key" map
        // key. replaceFirst treats the base URI as a regular expression.
        String key = uri.replaceFirst(baseUri, "");
        requestHandlers.remove(key);
    }

    public RequestHandler getRequestHandler(String key) {
        return (RequestHandler) requestHandlers.get(key);
    }

    /**
     * True when the thread manager holds no parked threads, pending locks or stored exceptions.
     */
    boolean isEmpty() {
        return threadManager.isEmpty();
    }

    void cleanUp() {
        threadManager.cleanUp();
    }

    private String generateKey() {
        String pool = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String key = "";
        // Each character is drawn independently from the 52-letter pool using SecureRandom.
        for (int i = 0; i < KEY_LENGTH; i++) {
            key += pool.charAt(random.nextInt(pool.length()));
        }
        return key;
    }
}
