package com.dorrito.oss.lakeshore.requesthandler;

import java.io.OutputStream;
import java.util.Map;

/**
 * Abstract the data in an incoming request.
 */
public interface Request {

    /**
     * Generate response headers sufficient to never be cached.
     */
    public void dontCache();

    /**
     * Return a Map of parameters passed with this request.
     * 
     * @return the Map of parameters
     */
    public Map getParameterMap();

    /**
     * Send a redirect to the client to the given uri.
     * 
     * @param uri the target of the redirect
     */
    public void sendRedirect(String uri);

    /**
     * Return the normally the absolute URL of the request, minus the scheme, hostname and port.
     * 
     * @return the URL path
     */
    public String getRequestURI();

    /**
     * Return the base path of the request which is the context path and servlet path together.
     * 
     * @return the base path of the request
     */
    public String getBasePath();

    /**
     * Return the context path for the request which is the prepended 
     * path before all request paths for Lakeshore.
     * 
     * @return the context path for the request
     */
    public String getContextPath();

    /**
     * Return the protocol, typically HTTP/1.0, HTTP/1.1, or HTTPS/1.1
     * 
     * @return the protocol
     */
    public String getProtocol();

    /**
     * Return the port that the request was on.
     * 
     * @return the server port number
     */
    public int getServerPort();

    /**
     * Return the server name that the request was on.
     * 
     * @return the server name
     */
    public String getServer();

    /**
     * Print a string to the user.
     * 
     * @param string the string to print
     */
    public void print(String string);
    
    /**
     * Get a parameter from the request
     * 
     * @param name the name of the parameter
     * @return the associated value
     */
    public String getParameter(String name);
    
    /**
     * Set the MIME type by looking up the mime-mapping in the application web.xml, given the extension of fileName.
     * 
     * @param fileName The filename that needs to be mapped to a mime-type
     */
    public void setMimeForName(String fileName);

    /**
     * Set the user agent content type for rendered to content to text/ xml, html, etc...
     * 
     * @param type the mime type
     */
    public void setContentType(String type);

    /**
     * Get the raw output stream to send data directly to the client in any manner.
     * 
     * @return the raw OutputStream
     */
    public OutputStream getOutputStream();
    
    /**
     * Set an object attached to the current session.
     * 
     * @param name the name of the object
     * @param object Object to be associated
     */
    public void setSessionAttribute(String name, Object object);

    /**
     * Get an object attached to the current session.
     * 
     * @param name the name of the object
     * @return the associated object
     */
    public Object getSessionAttribute(String name);

    /**
     * Set the HTTP Response header for the content disposition.
     * 
     * @see <a href="http://www.w3.org/Protocols/rfc2616/rfc2616-sec19.html">Content-Disposition</a>
     * @param contentDisposition the user agent disposition for how to handle the content
     */
    public void setContentDisposition(String contentDisposition);

    /**
     * Get a file that was uploaded from a multi-part submission.
     * 
     * @param name the name of the associated parameter in the submission
     * @return the UploadedFile for the file
     */
    public UploadedFile getUploadedFile(String name);
    
    /**
     * Is the user associated with this request in the role name.
     * 
     * @param role the role name
     * @return true if the user is in the role
     */
    boolean isUserInRole(String role);

    /**
     * Sets the character encoding the response will be written with. 
     * 
     * @param charset the character encoding
     */
    public void setCharacterEncoding(String charset);

    /**
     * Get the current character encoding the response will be written with. 
     * 
     * @return the character type
     */
    public String getCharacterEncoding();
}
