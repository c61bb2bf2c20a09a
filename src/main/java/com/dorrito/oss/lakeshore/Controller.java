package com.dorrito.oss.lakeshore;

import com.dorrito.oss.lakeshore.requesthandler.ApplicationRequestHandler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class Controller {
    /**
     * Each session has its own ThreadManager; ThreadManager binds it to the controller threads it
     * starts.
     */
    private static ThreadLocal threadManager = new ThreadLocal();

    private Controller delegate;
    private Controller caller;
    private String pathName;
    private Object answerValue;
    private Controller parent;
    private Set children = new LinkedHashSet();
    private ApplicationRequestHandler requestHandler;

    public static void setThreadManager(ThreadManager manager) {
        threadManager.set(manager);
    }

    private static ThreadManager getThreadManager() {
        return (ThreadManager) threadManager.get();
    }

    public abstract void renderOn(Renderer r);

    /**
     * Renders the active controller: the end of the chain of calls made from this one.
     */
    public void render(Renderer r) {
        // the controllers that this render shows are added again as it goes
        children.clear();
        activeController().renderOn(r);
    }

    public Controller activeController() {
        return delegate == null ? this : delegate.activeController();
    }

    public Object call(Controller controller) {
        return call(controller, null);
    }

    /**
     * Shows the controller in place of this one until it answers, and returns the answer. Runs on
     * a controller thread, which waits here.
     *
     * @param pathName the name that the controller adds to the URL while it is shown
     */
    public Object call(Controller controller, String pathName) {
        controller.caller = this;
        controller.pathName = pathName;
        controller.requestHandler = requestHandler;
        delegate = controller;
        getThreadManager().pauseCaller(this);
        Object value = answerValue;
        answerValue = null;
        return value;
    }

    public void answer(Object value) {
        Controller caller = this.caller;
        if (caller == null) {
            // nobody called this controller: the answer goes nowhere
            return;
        }
        this.caller = null;
        caller.delegate = null;
        caller.answerValue = value;
        getThreadManager().startCaller(caller);
    }

    /**
     * Drops the whole chain of calls made from this controller, ending the threads waiting in it.
     */
    public void clearDelegate() {
        Controller controller = this;
        while (controller.delegate != null) {
            Controller next = controller.delegate;
            getThreadManager().abortCaller(controller);
            controller.delegate = null;
            next.caller = null;
            controller = next;
        }
    }

    /**
     * @return "/" and the path name of each called controller shown under this one
     */
    public String getPath() {
        StringBuffer path = new StringBuffer();
        for (Controller controller = delegate; controller != null; controller = controller.delegate) {
            if (controller.pathName != null) {
                path.append("/").append(controller.pathName);
            }
        }
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            path.append(((Controller) iterator.next()).getPath());
        }
        return path.toString();
    }

    public void addChild(Controller controller) {
        children.add(controller);
    }

    public void setParent(Controller parent) {
        this.parent = parent;
    }

    public void setRequestHandler(ApplicationRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    public ApplicationRequestHandler getRequestHandler() {
        return requestHandler;
    }
}
