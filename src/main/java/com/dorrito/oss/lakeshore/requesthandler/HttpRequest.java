/*
 * Adapts one servlet request/response pair and its ServletContext to the Request interface that
 * handlers use. The constructor parses the parameters once. For multipart bodies,
 * commons-fileupload splits the body into form fields and uploaded files. Each file is stored in
 * files under a key made from its hash code, and that key becomes the field's parameter value, so
 * callers pass the result of getParameter to getUploadedFile. Most other methods forward to the
 * servlet objects and rethrow IOException unchecked. When the request declares an encoding, the
 * response is set to the same one.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

public class HttpRequest implements Request {
    
    
    /**
     * Used only by the text/plain fallback in setMimeForName.
     */
    private static final Logger log = Logger.getLogger(HttpRequest.class.getName());

    private HttpServletRequest httpServletRequest;
    private HttpServletResponse httpServletResponse;
    private ServletContext servletContext;
    /**
     * Every value is a String[] in both parsing branches, which is the shape getParameter relies
     * on.
     */
    private Map parameterMap;

    /**
     * Field initializers run before the constructor body, so this map already exists when
     * buildParameterMap fills it from the constructor.
     */
    private Map files = new HashMap();
    
    public HttpRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ServletContext servletContext) {
        this.httpServletRequest = httpServletRequest;
        this.httpServletResponse = httpServletResponse;
        this.servletContext = servletContext;
        // Parsing happens eagerly here because for multipart requests it consumes the request
        // body, which can only be read once.
        this.parameterMap = buildParameterMap(httpServletRequest);
        
        // Set the response character set the same as the character set
        // found in the request
        if (httpServletRequest.getCharacterEncoding() != null) {
            // Without a request encoding the container default stays in place;
            // getCharacterEncoding later reports whichever encoding the response ends up with.
            this.httpServletResponse.setCharacterEncoding(httpServletRequest.getCharacterEncoding());
        }
    }
    
    public void dontCache() {
        httpServletResponse.setHeader ("Expires", "Sat, 6 May 1996 12:00:00 GMT");
        httpServletResponse.setHeader ("Cache-Control","no-store, no-cache, must-revalidate");
        httpServletResponse.addHeader ("Cache-Control", "post-check=0, pre-check=0");
        httpServletResponse.setHeader ("Pragma","no-cache");
    }

    public Map getParameterMap() {
        return parameterMap;
    }

    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.Request#sendRedirect(java.lang.String)
     */
    public void sendRedirect(String uri) {
        try {
            httpServletResponse.sendRedirect(uri);
        }
        catch (IOException e) {
            // The Request interface declares no checked exceptions, so I/O failures surface as
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public String getRequestURI() {
        return httpServletRequest.getRequestURI();
    }
    
    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.Request#getBasePath()
     */
    public String getBasePath() {
        // For example, a context path of "/app" and a servlet path of "/lake" give "/app/lake".
        return httpServletRequest.getContextPath() + httpServletRequest.getServletPath();
    }
    
    public String getContextPath() {
        return httpServletRequest.getContextPath();
    }
    
    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.Request#getProtocol()
     */
    public String getProtocol() {
        return httpServletRequest.getProtocol();
    }
    
    public int getServerPort() {
        return httpServletRequest.getServerPort();
    }
    
    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.Request#getServer()
     */
    public String getServer() {
        return httpServletRequest.getServerName();
    }
    
    public void print(String s) {
        try {
            // A servlet response allows either getWriter or getOutputStream but not both, so a
            // handler uses either print or getOutputStream. Each call also appends a line
            // separator.
            httpServletResponse.getWriter().println(s);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public String getParameter(String name) {
        // Returns only the first value, and the name must be present in the map.
        return ((String[])parameterMap.get(name))[0];
    }
    
    public void setContentDisposition(String contentDisposition) {
        httpServletResponse.setHeader("Content-disposition", contentDisposition);
    }
    
    public UploadedFile getUploadedFile(String key) {
        // The key is the value stored for a file field during parsing, not the field name; any
        // other key gives null.
        return (UploadedFile) files.get(key);
    }

    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.Request#setContentType(java.lang.String)
     */
    public void setContentType(String contentType) {
        httpServletResponse.setContentType(contentType);
    }

    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.Request#setMimeForName(java.lang.String)
     */
    public void setMimeForName(String name) {
        // The container maps the name's extension to a type, using web.xml mappings, and returns
        // null when none matches.
        String mimeType = servletContext.getMimeType(name);
        if (mimeType != null) {
            httpServletResponse.setContentType(mimeType);
        }
        else {
            log.warning("Mime type for " + name + " not found, using text/plain");
            httpServletResponse.setContentType("text/plain");
        }

    }
    
    /* (non-Javadoc)
     * @see com.dorrito.oss.lakeshore.requesthandler.Request#getOutputStream()
     */
    public OutputStream getOutputStream() {
        try {
            return httpServletResponse.getOutputStream();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
       
    }
    
    public void setSessionAttribute(String key, Object attribute) {
        // getSession() creates a session when none exists, so this call can start one.
        httpServletRequest.getSession().setAttribute(key, attribute);
    }
    
    public Object getSessionAttribute(String key) {
        return httpServletRequest.getSession().getAttribute(key);
    }

    
    protected Map buildParameterMap(HttpServletRequest httpServletRequest) {
        if(FileUpload.isMultipartContent(httpServletRequest)) {
            Map parameterMap = new HashMap();
            DiskFileUpload diskFileUpload = new DiskFileUpload();
            try {
                // Parsing reads the whole request body.
                List items = diskFileUpload.parseRequest(httpServletRequest);
                
                Iterator iter = items.iterator();
                while (iter.hasNext()) {
                    FileItem fileItem = (FileItem) iter.next();
                    
                    if (fileItem.isFormField()) {
                        // Form fields become one-element arrays so they match the container map's
                        // shape; a repeated field name keeps only the last value. The text is read
                        // in the request's encoding when it declares one.
                        String encoding = httpServletRequest.getCharacterEncoding();
                        parameterMap.put(fileItem.getFieldName(), new String[] {encoding == null ? fileItem.getString() : fileItem.getString(encoding)});
                    }
                    else {
                        // Uploaded files are kept by key; the parameter carries the key
                        UploadedFile uploadedFile = new UploadedFile(fileItem);
                        // For example, a file object with hash code 12345 is stored under "12345",
                        // and its field name maps to {"12345"}.
                        files.put(String.valueOf(uploadedFile.hashCode()), uploadedFile);
                        parameterMap.put(fileItem.getFieldName(), new String[] {String.valueOf(uploadedFile.hashCode())});
                    }
                }
            }
            catch (FileUploadException e) {
                throw new RuntimeException(e);
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            
            
            return parameterMap;
        }
        else {
            return httpServletRequest.getParameterMap();
        }
    }

    public HttpServletRequest getHttpServletRequest() {
        return httpServletRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return httpServletResponse;
    }
    
    public ServletContext getServletContext() {
        return servletContext;
    }
    
    public boolean isUserInRole(String role) {
        return httpServletRequest.isUserInRole(role);
    }
    
    public void setCharacterEncoding(String charset) {
        this.httpServletResponse.setCharacterEncoding(charset);
    }
    
    public String getCharacterEncoding() {
        return this.httpServletResponse.getCharacterEncoding();
    }
}
