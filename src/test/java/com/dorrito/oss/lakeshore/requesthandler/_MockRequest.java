/*
 * A Request without a servlet container: parameters are set by the test, the output and the last
 * redirect are kept for it to read.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class _MockRequest implements Request {
    /**
     * Maps each name to a String array, as a servlet parameter map does. getParameterMap hands out
     * this live map, so values set after a request was handled are seen by the next one.
     */
    private Map parameters = new HashMap();
    private Map session = new HashMap();
    private String requestURI = "/mock/@123";
    private String characterEncoding = "UTF-8";
    private String contentType;
    private StringBuffer output = new StringBuffer();
    /**
     * Only the last sendRedirect is kept.
     */
    private String redirect;

    public void setParameter(String name, String value) {
        // Wraps one value in a one-element array so getParameter can read index 0.
        parameters.put(name, new String[]{value});
    }

    public void setParameter(String name, String[] values) {
        parameters.put(name, values);
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public String getOutput() {
        return output.toString();
    }

    public String getRedirect() {
        return redirect;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Does nothing, as setMimeForName and setContentDisposition also do, so tests cannot observe
     * these calls.
     */
    public void dontCache() {
    }

    public Map getParameterMap() {
        return parameters;
    }

    public void sendRedirect(String uri) {
        redirect = uri;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getBasePath() {
        return "/mock";
    }

    public String getContextPath() {
        return "";
    }

    public String getProtocol() {
        return "HTTP/1.1";
    }

    public int getServerPort() {
        return 80;
    }

    public String getServer() {
        return "localhost";
    }

    /**
     * Adds a newline after each string, so tests matching across the output need (?s).
     */
    public void print(String string) {
        output.append(string).append("\n");
    }

    public String getParameter(String name) {
        // A name never set throws a NullPointerException here rather than returning null; an empty
        // array throws ArrayIndexOutOfBoundsException.
        return ((String[]) parameters.get(name))[0];
    }

    public void setMimeForName(String fileName) {
    }

    public void setContentType(String type) {
        contentType = type;
    }

    public OutputStream getOutputStream() {
        // Returns a new stream on every call, so written bytes are neither kept nor part of
        // getOutput.
        return new ByteArrayOutputStream();
    }

    public void setSessionAttribute(String name, Object object) {
        session.put(name, object);
    }

    public Object getSessionAttribute(String name) {
        return session.get(name);
    }

    public void setContentDisposition(String contentDisposition) {
    }

    public UploadedFile getUploadedFile(String name) {
        // There are no uploads and no roles: every name gives null and every role gives false.
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public void setCharacterEncoding(String charset) {
        characterEncoding = charset;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }
}
