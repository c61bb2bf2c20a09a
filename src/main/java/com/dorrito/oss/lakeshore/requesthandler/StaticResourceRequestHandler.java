/*
 * Sends a class-path resource to the client. The content type is set from the resource name first.
 * The bytes are then copied in 1024-byte chunks from the class loader's stream to the response's
 * raw output stream, and both streams are closed.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * A RequestHandler to send static content to the client.
 */
public class StaticResourceRequestHandler implements RequestHandler {

    private static final Logger log = Logger.getLogger(StaticResourceRequestHandler.class.getName());

    /**
     * Resolved through the class loader, which takes a path relative to the class-path root.
     */
    private String name;

    /**
     * Construct a StaticResourceRequestHandler to look up the given file name as a resource in the application
     * classloader and send the content back to the user. 
     * This will also look up the mime type for the given file name and set the content type for the request.
     * 
     * @param name The fully qualified file name to publish to the user.
     */
    public StaticResourceRequestHandler(String name) {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.RequestHandler#handleRequest(com.dorrito.oss.lakeshore.requesthandler.Request)
     */
    public void handleRequest(Request request) {
        // Headers must be set before any body bytes are written, so the content type is set before
        // the copy starts.
        request.setMimeForName(name);

        InputStream in = new BufferedInputStream(getClass().getClassLoader().getResourceAsStream(name));
        OutputStream out = request.getOutputStream();

        byte[] buf = new byte[1024];
        int c;
        try {
            try {
                // read returns -1 at end of stream; a count of zero simply writes nothing and the loop
                // continues.
                while ((c = in.read(buf)) >= 0) {
                    out.write(buf, 0, c);
                }
            }
            finally {
                in.close();
                // Closing the response stream finishes the response body.
                out.close();
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

}
