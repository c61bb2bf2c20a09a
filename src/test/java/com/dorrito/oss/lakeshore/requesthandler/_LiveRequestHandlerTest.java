/*
 * Checks a live text input end to end. The page is rendered to find the URI its liveSearch call
 * posts to. A request sent to the handler that HandlerContext holds for that URI must then run the
 * CallBack with the input's value, render the LiveBlock with the s parameter, and answer as UTF-8
 * XML.
 */
package com.dorrito.oss.lakeshore.requesthandler;

import com.dorrito.oss.lakeshore.CallBack;
import com.dorrito.oss.lakeshore.Component;
import com.dorrito.oss.lakeshore.HTMLEscape;
import com.dorrito.oss.lakeshore.HandlerContext;
import com.dorrito.oss.lakeshore.LiveBlock;
import com.dorrito.oss.lakeshore.Renderer;

import junit.framework.TestCase;

public class _LiveRequestHandlerTest extends TestCase {

    public void testRunsTheCallBackRendersTheBlockWithSAndAnswersXml() {
        // Collects what the CallBack receives, so the block can show it.
        final StringBuffer typed = new StringBuffer();
        HandlerContext handlerContext = new HandlerContext("", Renderer.class.getName(), "", false, null);
        ApplicationRequestHandler application = new ApplicationRequestHandler(handlerContext, new Component() {
            public void renderOn(Renderer r) {
                r.textInputWithCallBack(new CallBack() {
                    public void execute(String value) {
                        typed.append(value);
                    }
                }, new LiveBlock() {
                    public void execute(Renderer r, String value) {
                        r.divNamed("block", HTMLEscape.escape(typed + " & " + value));
                        r.space();
                    }
                });
            }
        }, false, null);
        _MockRequest page = new _MockRequest();
        application.handleRequest(page);
        // Keeps only the second quoted argument of the liveSearch call found in the page.
        String uri = page.getOutput().replaceFirst("(?s).*liveSearch\\('[^']*', '([^']*)'.*", "$1");

        _MockRequest request = new _MockRequest();
        request.setParameter("10000", "Lake");
        request.setParameter("s", "shore");
        handlerContext.getRequestHandler(uri).handleRequest(request);
        assertEquals("text/xml", request.getContentType());
        assertTrue(request.getOutput().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
        // Lake &amp; shore means the callback ran before the block and the block got s; space()
        // wrote the &#160; after the div.
        assertTrue(request.getOutput(), request.getOutput().indexOf("<div id=\"block\" >Lake &amp; shore</div>&#160;") != -1);
    }
}
