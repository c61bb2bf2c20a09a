package com.dorrito.oss.lakeshore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Hands every request to its session's HandlerContext. Init parameters: application (the root
 * Controller's class), renderer (default com.dorrito.oss.lakeshore.Renderer), trapBack (default
 * false) and characterEncoding; all of them reach the application's Map constructor.
 */
public class LakeshoreServlet extends HttpServlet {
    private static final String HANDLER_CONTEXT = HandlerContext.class.getName();

    public void init() throws ServletException {
        Map parameters = new HashMap();
        for (Enumeration names = getInitParameterNames(); names.hasMoreElements();) {
            String name = (String) names.nextElement();
            parameters.put(name, getInitParameter(name));
        }
        // HandlerContext.createApplication hands these to the application
        getServletContext().setAttribute("parameters", parameters);
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HandlerContext handlerContext = handlerContext(request);
        // the HandlerContext's maps are not shared between threads: one request of a session at a time
        synchronized (handlerContext) {
            handlerContext.handleRequest(request, response, getServletContext());
        }
    }

    private synchronized HandlerContext handlerContext(HttpServletRequest request) {
        HttpSession session = request.getSession();
        HandlerContext handlerContext = (HandlerContext) session.getAttribute(HANDLER_CONTEXT);
        if (handlerContext == null) {
            String renderer = getInitParameter("renderer");
            handlerContext = new HandlerContext(request.getContextPath() + request.getServletPath(),
                renderer == null ? Renderer.class.getName() : renderer,
                getInitParameter("application"),
                Boolean.valueOf(getInitParameter("trapBack")).booleanValue(),
                getInitParameter("characterEncoding"));
            // as a session attribute, it is unbound when the session ends, which ends its threads
            session.setAttribute(HANDLER_CONTEXT, handlerContext);
        }
        return handlerContext;
    }
}
