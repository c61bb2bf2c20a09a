/*
 * Starts Jetty on a free loopback port with LakeshoreServlet at /lake/* and goes through HTTP as a
 * browser would, keeping the session's cookie.
 */
package com.dorrito.oss.lakeshore;

import com.dorrito.oss.lakeshore.requesthandler.Request;
import com.dorrito.oss.lakeshore.requesthandler.RequestHandler;
import com.dorrito.oss.lakeshore.requesthandler.UploadedFile;
import com.dorrito.oss.lakeshore.widget.Dialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class _LakeshoreServletTest extends TestCase {
    private Server server;
    private String base;
    private String cookie;

    /**
     * The root controller that the servlet builds from the application init parameter. Its static
     * fields let the tests read what it received.
     */
    public static class Application extends Component {
        static Map parameters;
        static UploadedFile uploaded;
        static String text;
        private String ownUri;

        /**
         * The tests read this Map to check which init and request parameters reached the
         * application.
         */
        public Application(Map parameters) {
            Application.parameters = parameters;
        }

        public void renderOn(final Renderer r) {
            // Registered on the first render only and kept in ownUri, so every later render links
            // the same URI.
            if (ownUri == null) {
                ownUri = getRequestHandler().registerRequestHandler(new RequestHandler() {
                    public void handleRequest(Request request) {
                        request.print("own handler");
                    }
                });
            }
            // Rendered first, so its action gets key 10000.
            r.anchor("home", callAction(Dialog.message("called"), null));
            r.form(new F() {
                public void f() {
                    // Gets the second key, 9999, which the multipart test posts a file under. Its
                    // callback receives the key for getUploadedFile, which is valid while that
                    // request is handled.
                    r.fileInput(new CallBack() {
                        public void execute(String key) {
                            uploaded = getRequestHandler().getUploadedFile(key);
                        }
                    });
                    // Gets key 9998, which the multipart test posts text under.
                    r.textInput("", new CallBack() {
                        public void execute(String value) {
                            text = value;
                        }
                    });
                }
            });
            r.urlAnchor(r.registerStaticRequestHandler("_static.txt"), "static");
            r.urlAnchor(ownUri, "own");
            r.anchorWithLiveBlock("live", null);
        }
    }

    protected void setUp() throws Exception {
        server = new Server();
        // No port is set, so the connector takes a free one, and getLocalPort reads it after
        // start.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // Sessions are on because the servlet keeps each session's HandlerContext in the session.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        ServletHolder holder = context.addServlet(LakeshoreServlet.class, "/lake/*");
        holder.setInitParameter("application", Application.class.getName());
        // An extra init parameter, checked to arrive in the application's Map.
        holder.setInitParameter("greeting", "hello");
        holder.setInitParameter("characterEncoding", "UTF-8");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    protected void tearDown() throws Exception {
        server.stop();
    }

    private HttpURLConnection open(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the tests see the 302 and its Location.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body);
        }
        // Reading a header sends the request. Only the name=value part of the cookie is kept, so
        // later requests reach the same session and HandlerContext.
        if (connection.getHeaderField("Set-Cookie") != null) {
            cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        return connection;
    }

    private String get(String url) throws IOException {
        return IOUtils.toString(open(url, null, null).getInputStream(), "UTF-8");
    }

    /**
     * @return the application's URL, after the first visit
     */
    private String start() throws IOException {
        // The extra path and the query parameters are checked to reach the application's Map. The
        // first visit is redirected to the application's own URL.
        HttpURLConnection first = open(base + "/lake/extra?p=1&user.principle=x", null, null);
        assertEquals(302, first.getResponseCode());
        return first.getHeaderField("Location");
    }

    public void testFirstVisitPageAndAction() throws IOException {
        String application = start();
        assertTrue(application, application.matches(base + "/lake/@[a-zA-Z]+"));
        assertEquals("hello", Application.parameters.get("greeting"));
        assertEquals("1", Application.parameters.get("p"));
        assertNull(Application.parameters.get("user.principle"));
        // Asserts that the path after /lake arrives as path_info, a list of its segments.
        assertEquals(Arrays.asList(new String[]{"extra"}), Application.parameters.get("path_info"));

        assertTrue(get(application).indexOf("home") != -1);
        // Posting key 10000 runs the home anchor's action, which calls the dialog; the redirect's
        // page then shows it.
        HttpURLConnection action = open(application, "application/x-www-form-urlencoded", "10000=".getBytes("UTF-8"));
        assertEquals(302, action.getResponseCode());
        assertTrue(get(action.getHeaderField("Location")).indexOf("called") != -1);
    }

    public void testStaticResourceUploadAndOwnRequestHandler() throws IOException {
        String application = start();
        String page = get(application);
        // The form holds a file input, so it must be sent as multipart.
        assertTrue(page, page.indexOf("enctype=\"multipart/form-data\"") != -1);

        HttpURLConnection resource = open(base + "/lake/@_static.txt", null, null);
        assertTrue(resource.getContentType().startsWith("text/plain"));
        assertEquals("a static resource\n", IOUtils.toString(resource.getInputStream(), "UTF-8"));
        assertTrue(get(base + "/lake/@liveUpdater.js").indexOf("function liveSearch(") != -1);

        // The parts named 9999 and 9998 reach the file input's callback and the text input's
        // callback; the boundary is b.
        String body = "--b\r\nContent-Disposition: form-data; name=\"9999\"; filename=\"a.txt\"\r\n"
            + "Content-Type: text/plain\r\n\r\nfile bytes\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"9998\"\r\n\r\ncaf\u00e9\r\n--b--\r\n";
        // A callback request is answered with a redirect after the callbacks have run.
        assertEquals(302, open(application, "multipart/form-data; boundary=b", body.getBytes("UTF-8")).getResponseCode());
        assertEquals("a.txt", Application.uploaded.getName());
        assertEquals("file bytes", new String(Application.uploaded.getContent(), "UTF-8"));
        assertEquals("caf\u00e9", Application.text);

        // Takes the href of the own anchor from the page. It is a path, so base is put in front of
        // it.
        String own = page.replaceFirst("(?s).*href=\"([^\"]*)\" >own.*", "$1");
        assertEquals("own handler", get(base + own).trim());
    }

    public void testUnbindingTheHandlerContextEndsAThreadWaitingInACall() {
        HandlerContext handlerContext = new HandlerContext("", Renderer.class.getName(), "", false, null);
        final Thread[] waiting = new Thread[1];
        // ActionCallBack runs the callback on a controller thread, which then waits inside call
        // because nothing answers it.
        new ActionCallBack(handlerContext, new CallBack() {
            public void execute(String value) {
                waiting[0] = Thread.currentThread();
                new _ControllerTest.DummyController().call(new _ControllerTest.DummyController());
            }
        }).execute(null);
        assertTrue(waiting[0].isAlive());
        // Ends the HandlerContext as session expiry would; the test expects the waiting thread to
        // be gone once this returns.
        handlerContext.valueUnbound(null);
        assertFalse(waiting[0].isAlive());
    }
}
