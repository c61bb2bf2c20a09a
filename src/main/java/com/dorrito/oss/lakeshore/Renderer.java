/*
 * Builds an XHTML page as text in two buffers, body and head, which html() joins into the final
 * document. Calls to attribute() only stage name/value pairs in a pending map; the next openTag or
 * tag writes them onto that element and clears the map, so attributes must be set just before the
 * element they belong to. Controls and links register CallBack objects with the
 * RenderableRequestHandler and use the returned Integer key as field name or query string.
 * Live-update helpers also register a LiveRequestHandler and emit inline script naming an element
 * id and the returned URI.
 */
package com.dorrito.oss.lakeshore;

import com.dorrito.oss.lakeshore.requesthandler.ApplicationRequestHandler;
import com.dorrito.oss.lakeshore.requesthandler.LiveRequestHandler;
import com.dorrito.oss.lakeshore.requesthandler.RenderableRequestHandler;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.beanutils.PropertyUtils;

public class Renderer {
    private static final Logger log = Logger.getLogger(Renderer.class.getName());

    /**
     * Event names passed as the event argument of the liveSearch script call written by
     * decorateWithLiveUpdate and selectWithLiveUpdateOn.
     */
    protected static final String ON_CHANGE = "CHANGE";
    protected static final String ON_KEY_PRESS = "KEY_PRESS";
    protected static final String ON_CLICK = "CLICK";
    protected static final String ON_BLUR = "BLUR";

    /**
     * When true, html() adds a conditional-comment script include for Internet Explorer versions
     * below 7 to the head.
     */
    private boolean ie7ScriptEnabled = true;

    /**
     * Pending attributes for the next element. Filled by attribute(), elementId(), cssClass() and
     * ensureId(), emptied by emitAndClearAttributes() and render(), and set aside for a while by
     * renderSubexpression().
     */
    private Map attributes = new HashMap();
    /**
     * Output buffer for page content; renderSubexpression() swaps in a fresh buffer while a block
     * runs to capture its markup.
     */
    private StringBuffer body = new StringBuffer();
    private StringBuffer head = new StringBuffer();
    /**
     * Controller whose render() is currently running; render() uses it as the parent of nested
     * controllers and puts it back afterwards.
     */
    private Controller current;
    private RenderableRequestHandler requestHandler;
    /**
     * Set by fileInput() and read by form() after the form's contents have been rendered, so a
     * file field anywhere inside the block switches that form to multipart encoding.
     */
    private boolean isMultipartForm = false;
    /**
     * Script statements gathered by registerOnLoadFunction() and written into a single
     * window.onload function by renderOnLoads() when html() runs.
     */
    private List onLoadFunctions = new LinkedList();


    public Renderer(RenderableRequestHandler requestHandler) {
        this.requestHandler = requestHandler;
    }

    /**
     * <abbr> adds meaning to e.g. abbreviations.
     *
     * @param title     the title (meaning)
     * @param text      the abbrev text
     */
    public void abbreviation(String title, String text) {
        // The title is escaped here, but text is written as-is by wrapTag, so callers must escape
        // it themselves.
        attribute("title", escapeAttribute(title));
        wrapTag("abbr", text);
    }

    /**
     * <acronym> adds meaning to acronyms.
     *
     * @param title     the title (meaning)
     * @param text      the acronym text
     */
    public void acronym(String title, String text) {
        attribute("title", escapeAttribute(title));
        wrapTag("acronym", text);
    }

    /**
     * <address> normally appears at the end of the html page, and is not a HTML address representation.
     *
     * @param text  the address contents
     */
    public void address(String text) {
        wrapTag("address", text);
    }

    public void address(final F block) {
        wrapTag("address", block);
    }

    /**
     * <area> client side hot spot on an image.
     */
    public void area(String alternateText, String shape, String coordinates, CallBack action) {
        attribute("alt", escapeAttribute(alternateText));
        attribute("shape", shape);
        attribute("coords", coordinates);
        // The action key becomes the query string, so a key of 12 gives href="?12"; all four
        // attributes must be staged before tag(), which consumes them.
        attribute("href", "?" + registerAction(action));
        tag("area");
    }

    /**
     * <area> client side hot spot on an image that is a circle.
     */
    public void circleArea(String alternativeText, int centerX, int centerY, int radius, CallBack action) {
        // The values are joined with commas; a centre of (10, 20) and radius 5 give
        // coords="10,20,5".
        area(alternativeText, "circle", centerX + "," + centerY + "," + radius, action);
    }

    /**
     * <area> client side hot spot on an image that is a rectangle.
     */
    public void rectangleArea(String alternativeText, int left, int top, int right, int bottom, CallBack action) {
        // Corners are joined in left, top, right, bottom order, so 0, 0, 50, 30 give
        // coords="0,0,50,30".
        area(alternativeText, "rectangle", left + "," + top + "," + right + "," + bottom, action);
    }

    /**
     * <big> displays text using a big font.
     *
     * @param text  the body text
     */
    public void big(String text) {
        wrapTag("big", text);
    }

    /**
     * <pre> preformatted text.
     *
     * @param text  the body text
     */
    public void pre(String text) {
        wrapTag("pre", text);
    }

    public void form(final F block) {
        // The block is rendered first, into a separate buffer, so any fileInput() inside it has
        // set isMultipartForm before the enctype is decided. renderSubexpression also saves and
        // restores the pending attributes, so ones the caller staged for the form still land on
        // the form tag.
        final String formBody = renderSubexpression(block);

        attribute("method", "post");
        attribute("action", "#");
        if (isMultipartForm) {
            attribute("enctype", "multipart/form-data");
        }
        // The captured markup is replayed as raw text inside the form element.
        wrapTag("form", new F() {
            public void f() {
                text(formBody);
            }
        });
        // Reset so the next form starts as non-multipart unless its own contents contain a file
        // input.
        isMultipartForm = false;
    }

    public void liveForm(final F block, LiveBlock liveBlock) {
        includeLiveSupport();

        final String formBody = renderSubexpression(block);
        // ensureId runs after the block has been captured, so the generated id goes on the form
        // tag rather than on the first element inside the block, and the same id is handed to the
        // liveForm script.
        String id = ensureId();

        attribute("method", "post");
        attribute("action", "#");
        // Returning false from onSubmit stops the browser's normal submission of this form.
        attribute("onSubmit", "return false;");
        wrapTag("form", new F() {
            public void f() {
                text(formBody);
            }
        });

        // The URI returned for the dependent LiveRequestHandler is what the inline script targets
        // for this form.
        String uri = requestHandler.registerDependentRequestHandler(new LiveRequestHandler(requestHandler, liveBlock));
        inlineScript("liveForm('" + id + "','" + uri + "');");
    }

    /**
     * <fieldset> groups related elements in a form.
     */
    public void fieldset(F block) {
        wrapTag("fieldset", block);
    }

    /**
     * <legend> captions fieldsets.
     */
    public void legend(String text) {
        wrapTag("legend", text);
    }

    /**
     * <div>
     */
    public void div(F block) {
        wrapTag("div", block);
    }

    /**
     * <div> shortcut, just text.
     */
    public void div(String text) {
        wrapTag("div", text);
    }

    /**
     * <label> labels input controls.
     *
     * @param forId     the input control it labels
     * @param text      the contents of the label
     */
    public void label(String forId, String text) {
        attribute("for", forId);
        wrapTag("label", text);
    }

    /**
     * <table>
     */
    public void table(F block) {
        wrapTag("table", block);
    }

    /**
     * <thead> header of the table.
     */
    public void tableHead(F block) {
        wrapTag("thead", block);
    }

    /**
     * Builds a thead holding one tr with a th per heading; an empty array gives an empty row.
     */
    public void tableHead(final String[] headings) {
        tableHead(new F() {
            public void f() {
                tableRow(new F() {
                    public void f() {
                        for (int i = 0; i < headings.length; i++) {
                            tableHeading(headings[i]);
                        }
                    }
                });
            }
        });
    }

    /**
     * <tbody> body/main part of the table.
     */
    public void tableBody(F block) {
        wrapTag("tbody", block);
    }

    /**
     * <tfoot> footer of the table.
     */
    public void tableFooter(F block) {
        wrapTag("tfoot", block);
    }

    /**
     * <tr> table row - headings/cells go within.
     */
    public void tableRow(F block) {
        wrapTag("tr", block);
    }

    public void tableRowSpan(final int columns, final F block) {
        tableRow(new F() {
            public void f() {
                // Staged inside the row block so it attaches to the td rather than the tr; columns
                // 3 gives colspan="3".
                attribute("colspan", String.valueOf(columns));
                tableData(block);
            }
        });
    }

    public void tableSpacerRow() {
        tableRow(new F() {
            public void f() {
                // The entity goes through text() unescaped, so the cell shows a non-breaking
                // space.
                tableData("&nbsp;");
            }
        });
    }

    /**
     * <th> table heading cell.
     */
    public void tableHeading(String text) {
        wrapTag("th", text);
    }

    /**
     * <th> table heading cell.
     */
    public void tableHeading(F block) {
        wrapTag("th", block);
    }

    /**
     * <td> table data cell.
     */
    public void tableData(String text) {
        wrapTag("td", text);
    }

    /**
     * <td> table data cell.
     */
    public void tableData(F block) {
        wrapTag("td", block);
    }

    /**
     * <caption>
     */
    public void caption(String text) {
        wrapTag("caption", text);
    }

    public void unorderedList(F block) {
        wrapTag("ul", block);
    }

    public void unorderedList(Collection options) {
        // Each element is cast to String, so a collection holding any other type fails with
        // ClassCastException; an empty collection yields an empty ul.
        openTag("ul");
        for (Iterator iterator = options.iterator(); iterator.hasNext();) {
            String text = (String) iterator.next();
            listItem(text);
        }
        closeTag("ul");
    }

    public void orderedList(F block) {
        wrapTag("ol", block);
    }

    public void listItem(String text) {
        wrapTag("li", text);
    }

    public void listItem(F block) {
        wrapTag("li", block);
    }

    /**
     * heading
     */
    public void heading(String text, int level) {
        // The level is appended to "h", so level 2 gives an h2 element; the value is not
        // range-checked.
        wrapTag("h" + level, text);
    }

    /**
     * heading
     */
    public void heading(int level, F block) {
        wrapTag("h" + level, block);
    }

    /**
     * bold
     */
    public void bold(String text) {
        wrapTag("b", text);
    }

    /**
     * strong
     */
    public void strong(String text) {
        wrapTag("strong", text);
    }

    /**
     * italic
     */
    public void italic(String text) {
        wrapTag("i", text);
    }

    /**
     * small
     */
    public void small(String text) {
        wrapTag("small", text);
    }

    /**
     * small
     */
    public void small(F block) {
        wrapTag("small", block);
    }

    /**
     * span
     */
    public void span(String text) {
        wrapTag("span", text);
    }

    /**
     * span
     */
    public void span(F block) {
        wrapTag("span", block);
    }

    /**
     * paragraph
     */
    public void paragraph(String text) {
        wrapTag("p", text);
    }

    /**
     * paragraph
     */
    public void paragraph(F block) {
        wrapTag("p", block);
    }

    /**
     * line break
     */
    public void br() {
        tag("br");
    }

    /**
     * horizontal rule
     */
    public void horizontalRule() {
        tag("hr");
    }

    /**
     * non-breaking space
     */
    public void space() {
        text("&nbsp;");
    }

    public void styleSheet(String styleSheet) {
        // Head helpers append straight to the head buffer in call order and are unaffected by
        // pending attributes.
        pushHead("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + styleSheet + "\" media=\"all\"/>");
    }

    public void styleSheet(String styleSheet, String mediaType) {
        pushHead("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + styleSheet + "\" media=\"" + mediaType + "\"/>");
    }

    public void shortcutIcon(String iconUrl) {
        pushHead("<link rel=\"shortcut icon\" type=\"image/x-icon\" href=\"" + iconUrl + "\"/>");
    }

    public void inlineScript(String script) {
        // Writes the script into the body at the current position, unlike inlineHeaderScript which
        // writes to the head.
        attribute("type", "text/javascript");
        wrapTag("script", script);
    }

    public void inlineHeaderScript(String script) {
        pushHead("<script type=\"text/javascript\">\n" + script + "\n" + "</script>\n");
    }

    public void script(String scriptFile) {
        pushHead("<script src=\"" + scriptFile + "\" type=\"text/javascript\"></script>");
    }

    public void title(String title) {
        pushHead("<title>" + title + "</title>");
    }

    /**
     * static text.
     * Note: you are responsible for ensuring any raw HTML is escaped.
     *
     * @param value  a string to render
     */
    public void text(String value) {
        // Appends to whichever body buffer is current, so inside renderSubexpression the text
        // becomes part of the captured block.
        push(value);
    }

    public void image(String src, String alternativeText) {
        attribute("alt", escapeAttribute(alternativeText));
        attribute("src", HTMLEscape.escape(src));
        tag("img");
    }

    public void textArea(String defaultValue, CallBack action) {
        // register() returns the key used as the field name, linking the submitted value to this
        // CallBack in the request handler.
        attribute("name", register(action));
        wrapTag("textarea", HTMLEscape.escape(defaultValue));
    }

    public void textArea(String defaultValue, int rows, int cols, CallBack action) {
        attribute("rows", String.valueOf(rows));
        attribute("cols", String.valueOf(cols));
        attribute("name", register(action));
        wrapTag("textarea", HTMLEscape.escape(defaultValue));
    }

    public void textInput(String defaultValue, CallBack action) {
        input("text", defaultValue, action);
    }

    public void fileInput(CallBack action) {
        // Only flags the enclosing form; form() reads the flag after its block has been rendered.
        isMultipartForm = true;
        input("file", action);
    }

    public void password(CallBack action) {
        password("", action);
    }

    public void password(String defaultValue, CallBack action) {
        input("password", defaultValue, action);
    }

    public void submit(String name, CallBack action) {
        attribute("type", "submit");
        // Submit buttons, image submits, anchors and default actions use registerAction, while
        // data fields use register; the two call different request handler methods.
        attribute("name", registerAction(action));
        attribute("value", HTMLEscape.escape(name));
        tag("input");
    }

    public void imageSubmit(String src, String alternativeText, CallBack action) {
        attribute("alt", escapeAttribute(alternativeText));
        attribute("title", escapeAttribute(alternativeText));
        attribute("type", "image");
        attribute("name", registerAction(action));
        attribute("src", HTMLEscape.escape(src));
        tag("input");
    }

    public void button(F f, CallBack action) {
        attribute("type", "submit");
        // The same action key serves as both value and name of the button.
        Integer value = registerAction(action);
        attribute("value", value);
        attribute("name", value);
        wrapTag("button", f);
    }

    public void button(F f) {
        wrapTag("button", f);
    }

    /**
     * Returns the registered key so callers such as checkbox() can name companion fields after it.
     */
    protected Integer input(String type, CallBack action) {
        attribute("type", type);
        Integer key = register(action);
        attribute("name", key);
        tag("input");
        return key;
    }

    protected Integer input(String type, String defaultValue, CallBack action) {
        // The value is staged before delegating, so it joins type and name on the same input tag.
        attribute("value", HTMLEscape.escape(defaultValue));
        return input(type, action);
    }

    public Integer defaultAction(CallBack action) {
        attribute("type", "hidden");
        // A hidden input whose name is an action key; the key is returned to the caller.
        Integer key = registerAction(action);
        attribute("name", key);
        tag("input");
        return key;
    }

    public Integer defaultActionOn(Object model, String method) {
        return defaultAction(new MethodCaller(model, method));
    }

    public void onBack(CallBack action) {
        // Passed directly to the request handler; nothing is written to the page.
        requestHandler.registerBackActionCallBack(action);
    }

    public void anchor(String text, CallBack action) {
        attribute("href", "?" + registerAction(action));
        wrapTag("a", text);
    }

    public void anchor(F block, CallBack action) {
        attribute("href", "?" + registerAction(action));
        wrapTag("a", block);
    }

    public void anchorOn(Object target, String method) {
        anchor(labelFor(method), new MethodCaller(target, method));
    }

    private String labelFor(String method) {
        // Capitalises the first letter for the link text, so "save" becomes "Save".
        return method.substring(0, 1).toUpperCase() + method.substring(1);
    }

    public void urlAnchor(String url, String text) {
        attribute("href", url);
        wrapTag("a", text);
    }

    public void urlAnchor(String url, F block) {
        attribute("href", url);
        wrapTag("a", block);
    }

    public void anchorForStaticResource(String text, String resource) {
        // The request handler returns a URL for the named resource, which becomes the href.
        urlAnchor(requestHandler.registerStaticRequestHandler(resource), text);
    }

    /**
     * HTML select (drop down list)
     */
    public void select(Collection options, Object selectedValue, CallBack action) {
        attribute("name", register(action));
        openTag("select");
        // The single selected value is wrapped in a list so options() can test membership the same
        // way as for multiSelect.
        options(options, Collections.singletonList(selectedValue));
        closeTag("select");
    }

    /**
     * HTML select (drop down list)
     */
    public void select(F f, CallBack action) {
        attribute("name", register(action));
        openTag("select");
        // The block runs between the open and close tags, so it is expected to emit option
        // elements, for instance through option().
        f.f();
        closeTag("select");
    }

    public void hidden(String value, CallBack action) {
        attribute("type", "hidden");
        attribute("name", register(action));
        attribute("value", escapeAttribute(value));
        tag("input");
    }

    public void multiSelect(Collection options, Collection selectedValues, CallBack action) {
        attribute("name", register(action));
        attribute("multiple", "true");
        openTag("select");
        options(options, selectedValues);
        closeTag("select");
    }

    private void options(Collection options, Collection selectedValues) {
        for (Iterator iterator = options.iterator(); iterator.hasNext();) {
            Object o = iterator.next();
            option(selectedValues, o);
        }
    }

    public void option(Collection selectedValues, Object o) {
        // Selection is decided by the collection's contains(), that is by equals(); a null
        // collection selects nothing.
        if (selectedValues != null && selectedValues.contains(o)) {
            attribute("selected", "selected");
        }
        // Selectable items supply separate value and display text; anything else uses toString()
        // for both.
        if (o instanceof Selectable) {
            attribute("value", escapeAttribute(((Selectable) o).getValue()));
            wrapTag("option", HTMLEscape.escape(((Selectable) o).getName()));
        } else {
            attribute("value", escapeAttribute(o.toString()));
            wrapTag("option", HTMLEscape.escape(o.toString()));
        }
    }

    public void checkbox(boolean checked, CallBack action) {
        if (checked) {
            attribute("checked", "checked");
        }

        // The box submits "true" under the registered key when ticked.
        Integer key = input("checkbox", "true", action);

        // hidden companion field supplies "false" when the box is left unchecked
        attribute("type", "hidden");
        // With key 7 the companion is named "7:default" and always carries "false", so an unticked
        // box still sends a value.
        attribute("name", key + ":default");
        attribute("value", "false");
        tag("input");
    }

    public void checkbox(Boolean checked, CallBack action) {
        // Unboxes, so a null Boolean throws NullPointerException.
        checkbox(checked.booleanValue(), action);
    }

    public Integer radioButtonGroup(CallBack action) {
        // Registers one callback whose key is used as the name of every radioButton in the group,
        // so the browser submits only the chosen one.
        return register(action);
    }

    public void radioButton(Integer radioButtonGroup, String value, boolean checked) {
        if (checked) {
            attribute("checked", "true");
        }
        attribute("type", "radio");
        attribute("name", radioButtonGroup);
        attribute("value", escapeAttribute(value));
        tag("input");
    }

    /**
     * Anchor with live update
     */
    public void anchorWithLiveBlock(String text, LiveBlock liveBlock) {
        includeLiveSupport();

        // The id is staged before urlAnchor, so the anchor element carries it and the script can
        // find it.
        String id = ensureId();
        urlAnchor("javascript:void(0)", text);

        liveUpdateOnClick(liveBlock, id);
    }

    public void liveUpdateOnClick(LiveBlock liveBlock, String id) {
        String uri = requestHandler.registerDependentRequestHandler(new LiveRequestHandler(requestHandler, liveBlock));

        // Sets the element's onclick to the result of liveUpdaterUri for that id and URI; the id
        // must already be on an emitted element.
        inlineScript("document.getElementById('" + id + "').onclick = liveUpdaterUri('" + id + "', '" + uri + "')");
    }

    protected RenderableRequestHandler getRequestHandler() {
        return requestHandler;
    }

    public void anchorWithLiveBlock(final F block, LiveBlock liveBlock) {
        includeLiveSupport();

        String id = ensureId();

        urlAnchor("javascript:void(0)", block);

        liveUpdateOnClick(liveBlock, id);
    }

    public void anchorWithLiveBlock(String preFunc, final F block, LiveBlock liveBlock, String postFunc) {
        includeLiveSupport();

        String id = ensureId();

        urlAnchor("javascript:void(0)", block);

        String uri = requestHandler.registerDependentRequestHandler(new LiveRequestHandler(requestHandler, liveBlock));

        // preFunc and postFunc are spliced in without quotes, so they are read as JavaScript
        // expressions; postFunc comes before preFunc in this call.
        inlineScript("document.getElementById('" + id + "').onclick = liveUpdaterUriFunc('" + id + "', '" + uri + "'," + postFunc + ", " + preFunc + ")");
    }

    public void textInputWithCallBack(CallBack action, LiveBlock liveBlock) {
        textInputWithCallBack("", action, liveBlock);
    }

    public void textInputWithCallBack(final String initialValue, final CallBack action, LiveBlock liveBlock) {
        decorateWithLiveUpdate(ON_KEY_PRESS, new F() {
            public void f() {
                textInput(initialValue, action);
            }
        }, liveBlock);
    }

    /**
     * Select with live update
     */
    public void selectWithLiveUpdate(final Collection options, final Object selectedValue, final CallBack action, LiveBlock liveBlock) {
        decorateWithLiveUpdate(ON_CHANGE, new F() {
            public void f() {
                select(options, selectedValue, action);
            }
        }, liveBlock);
    }

    public void selectWithLiveUpdateOn(String preFunc, Collection options, Object model, String property, LiveBlock liveBlock, String postFunc) {
        includeLiveSupport();

        // The id is staged before select(), whose openTag consumes it together with the name
        // attribute.
        String id = ensureId();

        select(options, getValue(model, property), new PropertySetter(model, property));

        String uri = requestHandler.registerDependentRequestHandler(new LiveRequestHandler(requestHandler, liveBlock));

        // Unlike decorateWithLiveUpdate, this call passes preFunc and postFunc unquoted as extra
        // arguments after the event name.
        inlineScript("liveSearch('" + id + "', '" + uri + "', '" + ON_CHANGE + "', " + preFunc + ", " + postFunc + ")");
    }

    public void selectWithLiveUpdateOn(final Collection options, final Object model, final String property, LiveBlock liveBlock) {
        decorateWithLiveUpdate(ON_CHANGE, new F() {
            public void f() {
                select(options, getValue(model, property), new PropertySetter(model, property));
            }
        }, liveBlock);
    }

    /**
     * multiSelect with live update
     */
    public void multiSelectWithLiveUpdate(final Collection options, final Collection selectedValues, final CallBack action, LiveBlock liveBlock) {
        decorateWithLiveUpdate(ON_CHANGE, new F() {
            public void f() {
                multiSelect(options, selectedValues, action);
            }
        }, liveBlock);
    }

    /**
     * checkbox with live update
     */
    public void checkboxWithLiveUpdate(final boolean checked, final CallBack action, LiveBlock liveBlock) {
        decorateWithLiveUpdate(ON_CLICK, new F() {
            public void f() {
                checkbox(checked, action);
            }
        }, liveBlock);
    }

    protected void decorateWithLiveUpdate(String eventType, F block, LiveBlock liveBlock) {
        includeLiveSupport();

        String id = ensureId();

        // The id staged by ensureId is consumed by the first tag the block emits, so the block
        // must start with the control that fires the event; in checkbox() that is the visible box,
        // not the hidden companion.
        block.f();

        String uri = requestHandler.registerDependentRequestHandler(new LiveRequestHandler(requestHandler, liveBlock));

        // The inline script ties that element's eventType event to the registered URI.
        inlineScript("liveSearch('" + id + "', '" + uri + "', '" + eventType + "')");
    }

    public void textInputWithAutocomplete(String initialValue, CallBack action, final AutocompleteBlock autocompleteBlock) {
        includeLiveSupport();

        String id = ensureId();

        // Staged alongside the first id so both land on the text input.
        attribute("autocomplete", "off");
        textInput(initialValue, action);
        // Called after textInput has cleared the pending map, so this generates a second id, which
        // goes on the autocomplete div below.
        final String popupId = ensureId();

        divWithClass("autocomplete", new F() {
            public void f() {
                // An empty list is written as the initial popup contents.
                unorderedList(new LinkedList());
            }
        });

        String uri = requestHandler.registerDependentRequestHandler(new LiveRequestHandler(requestHandler, new LiveBlock() {
            public void execute(final Renderer r, final String value) {
                // On each live request the block writes a div with the popup id holding a list of
                // the options returned for the submitted value.
                r.divNamed(popupId, new F() {
                    public void f() {
                        r.unorderedList(autocompleteBlock.options(value));
                    }
                });
            }
        }));

        // The script receives the input id, the popup id and the URI.
        inlineScript("autocomplete('" + id + "', '" + popupId + "', '" + uri + "')");
    }

    public void textInputWithAutocomplete(CallBack action, AutocompleteBlock autocompleteBlock) {
        textInputWithAutocomplete("", action, autocompleteBlock);
    }

    public void divWithClass(String cssClass) {
        divWithClass(cssClass, "");
    }

    public void divWithClass(String cssClass, final String text) {
        divWithClass(cssClass, new F() {
            public void f() {
                text(text);
            }
        });
    }

    public void divWithClass(String cssClass, F block) {
        // The class is staged first so div() puts it on the div's opening tag.
        cssClass(cssClass);
        div(block);
    }

    public void divNamed(String id) {
        divNamed(id, new F() {
            public void f() {
            }
        });
    }

    public void divNamed(String id, final String text) {
        divNamed(id, new F() {
            public void f() {
                text(text);
            }
        });
    }

    public void divNamed(String id, F block) {
        elementId(id);
        div(block);
    }

    public void divNamed(String id, final Controller controller) {
        divNamed(id, new F() {
            public void f() {
                // The controller renders inside the named div and becomes a child of the
                // controller currently rendering.
                render(controller);
            }
        });
    }

    public void spanNamed(String id, String text) {
        elementId(id);
        span(text);
    }

    public void spanNamed(String id, F block) {
        elementId(id);
        span(block);
    }

    public void spanWithClass(String cssClass, String text) {
        cssClass(cssClass);
        span(text);
    }

    public void spanWithClass(String cssClass, F block) {
        cssClass(cssClass);
        span(block);
    }

    public void textInputOn(Object model, String property) {
        textInput(getStringValue(model, property), new PropertySetter(model, property));
    }

    public void passwordOn(Object model, String property) {
        password(new PropertySetter(model, property));
    }

    public void passwordWithDataOn(Object model, String property) {
        password(getStringValue(model, property), new PropertySetter(model, property));
    }

    public void textAreaOn(Object model, String property) {
        textArea(getStringValue(model, property), new PropertySetter(model, property));
    }

    public void textAreaOn(int rows, int cols, Object model, String property) {
        textArea(getStringValue(model, property), rows, cols, new PropertySetter(model, property));
    }

    public void selectOn(Collection options, Object model, String property) {
        select(options, getValue(model, property), new PropertySetter(model, property));
    }

    public void checkboxOn(Object model, String property) {
        // The property must hold a Boolean; any other type fails the cast, and null fails when
        // checkbox unboxes it.
        checkbox((Boolean) getValue(model, property), new PropertySetter(model, property));
    }

    public void imageAnchor(final String image, final String alternativeText, CallBack action) {
        // href and title are staged before wrapTag opens the a; the img attributes are staged
        // inside the block so they go on the img.
        attribute("href", "?" + registerAction(action));
        attribute("title", escapeAttribute(alternativeText));
        wrapTag("a", new F() {
            public void f() {
                attribute("alt", escapeAttribute(alternativeText));
                attribute("src", HTMLEscape.escape(image));
                tag("img");
            }
        });
    }

    public void urlImageAnchor(String url, final String image, final String alternativeText) {
        attribute("href", url);
        attribute("title", escapeAttribute(alternativeText));
        wrapTag("a", new F() {
            public void f() {
                attribute("alt", escapeAttribute(alternativeText));
                attribute("src", escapeAttribute(image));
                tag("img");
            }
        });
    }

    public void definitionList(F f) {
        wrapTag("dl", f);
    }

    public void definitionTerm(String text) {
        wrapTag("dt", text);
    }

    public void definitionTerm(F f) {
        wrapTag("dt", f);
    }

    public void definitionDescription(String text) {
        wrapTag("dd", text);
    }

    public void definitionDescription(F f) {
        wrapTag("dd", f);
    }

    public void labeledControl(final String labelText, final F f) {
        definitionList(new F() {
            public void f() {
                // A fresh id links the label's for attribute to the control; it is staged just
                // before f runs, so the first tag f emits receives it.
                final String inputId = nextId();
                definitionTerm(new F() {
                    public void f() {
                        label(inputId, labelText);
                    }
                });
                definitionDescription(new F() {
                    public void f() {
                        elementId(inputId);
                        f.f();
                    }
                });
            }
        });
    }

    public void cssClass(String cssClass) {
        attribute("class", cssClass);
    }

    protected boolean containsAttribute(String attribute) {
        return attributes.containsKey(attribute);
    }

    protected String ensureAttribute(String attribute, String value) {
        // Keeps a value already staged and returns whichever value is pending.
        if (!attributes.containsKey(attribute)) {
            attribute(attribute, value);
        }
        return (String) attributes.get(attribute);
    }

    /**
     * Return an auto-generated id unique to the current page.
     *
     * @return  a generated id
     */

    public String ensureId() {
        // An id already staged, for example by elementId(), is kept and returned, so callers get
        // the id the next element will carry.
        if (!attributes.containsKey("id")) {
            elementId(nextId());
        }
        return (String) attributes.get("id");
    }

    public String nextId() {
        // Ids are drawn from the request handler.
        return requestHandler.nextId();
    }

    public void elementId(String id) {
        attribute("id", id);
    }

    public void render(Controller controller) {
        Controller parent = current;
        // A nested controller is attached to the one currently rendering; a top-level call leaves
        // the tree untouched.
        if (parent != null) {
            parent.addChild(controller);
            controller.setParent(parent);

            // The request handler is handed to the child only when it is an
            // ApplicationRequestHandler and there is a parent.
            if (requestHandler instanceof ApplicationRequestHandler) {
                controller.setRequestHandler((ApplicationRequestHandler) requestHandler);
            }
        }
        current = controller;
        // Pending attributes are dropped so none staged before this call land on the controller's
        // first element.
        attributes.clear();
        controller.render(this);
        // Restoring the parent lets controllers rendered afterwards attach to the same parent.
        current = parent;
    }

    public String html() {
        // Each call appends the onload script to the body and the patch include to the head, then
        // concatenates the doctype, head and body.
        renderOnLoads();
        if(isIe7ScriptEnabled()) {
            pushHead("\n" + "<!-- compliance patch for microsoft browsers -->\n" + "<!--[if lt IE 7]>\n" + "<script src=\"" + getRequestHandler().registerStaticRequestHandler("ie7-standard.js") + "\" type=\"text/javascript\">\n" + "</script>\n" + "<![endif]-->");
        }
        return "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" + "<html><head>" + getHead() + "</head><body>" + getBody() + "</body></html>";
    }

    protected void renderOnLoads() {
        // The window.onload script is written only when at least one function has been registered.
        if(onLoadFunctions.size() > 0) {
            inlineScript(generateOnloads());
        }
    }

    protected String getHead() {
        return head.toString();
    }

    public void attribute(String name, Object value) {
        // A later call with the same name replaces the staged value; a null value is staged but
        // never written out.
        attributes.put(name, value);
    }

    public StringBuffer getBody() {
        return body;
    }

    protected void wrapTag(String tag, F block) {
        // Attributes staged before the call go on the opening tag; those staged inside the block
        // go on elements the block writes.
        openTag(tag);
        block.f();
        closeTag(tag);
    }

    protected void wrapTag(String tag, String value) {
        openTag(tag);
        // The string goes through text() unescaped.
        text(value);
        closeTag(tag);
    }

    private void openTag(String tag) {
        // Every staged pair is followed by a space, so a div with class "x" opens as <div
        // class="x" > and one with no attributes as <div >.
        push("<" + tag + " " + emitAndClearAttributes() + ">");
    }

    protected void tag(String tag) {
        push("<" + tag + " " + emitAndClearAttributes() + "/>");
    }

    private String emitAndClearAttributes() {
        StringBuffer attributeBuffer = new StringBuffer();
        // Order follows HashMap iteration, not the order of attribute() calls; null values are
        // skipped, which is how escapeAttribute(null) drops an attribute.
        for (Iterator iterator = attributes.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getValue() != null) {
                attributeBuffer.append(entry.getKey() + "=\"" + entry.getValue() + "\" ");
            }
        }
        // Clearing here is what makes each staged attribute apply to exactly one element.
        attributes.clear();
        return attributeBuffer.toString();
    }

    public void setCharset(String charset) {
        pushHead("<meta http-equiv=\"content-type\" content=\"text/html; charset=" + charset + "\" />");
    }

    private void closeTag(String tag) {
        push("</" + tag + ">");
    }

    protected String renderSubexpression(F block) {
        // The pending attributes are copied and cleared so the block starts with none, while the
        // caller's staged attributes survive for the element that will wrap the result.
        Map saveAttributes = new HashMap(attributes);
        attributes.clear();
        StringBuffer originalBody = body;
        body = new StringBuffer();
        block.f();
        // Capture the block's output and put the original buffer back before returning it.
        StringBuffer subbody = body;
        body = originalBody;
        // Attributes the block staged but never used stay pending and are merged with the restored
        // ones, saved values winning on name clashes.
        attributes.putAll(saveAttributes);
        return subbody.toString();
    }

    protected void push(String value) {
        body.append(value);
    }

    protected void pushHead(String value) {
        head.append(value);
    }

    private Integer register(CallBack action) {
        return requestHandler.registerCallBack(action);
    }

    private static String escapeAttribute(Object value) {
        // Null stays null so emitAndClearAttributes omits the attribute; anything else is
        // converted with toString() and escaped.
        return value == null ? null : HTMLEscape.escape(value.toString());
    }

    private Integer registerAction(final CallBack action) {
        return requestHandler.registerActionCallBack(action);
    }

    public static String getStringValue(Object model, String property) {
        Object result = getValue(model, property);
        // A null property value renders as an empty string.
        return result == null ? "" : result.toString();
    }

    public static Object getValue(Object model, String property) {
        try {
            // PropertyUtils reads the property through its getter; any failure, such as a missing
            // property, is rethrown wrapped in RuntimeException.
            return PropertyUtils.getProperty(model, property);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private boolean includedLiveSupport;

    protected void includeLiveSupport() {
        // The flag makes sure the script and style sheet are added to the head at most once per
        // Renderer, however many live controls are rendered.
        if (!includedLiveSupport) {
            includedLiveSupport = true;
            script(requestHandler.registerStaticRequestHandler("liveUpdater.js"));
            styleSheet(requestHandler.registerStaticRequestHandler("liveUpdater.css"));
        }
    }

    public void unregisterRequestHandler(String uri) {
        requestHandler.unregisterRequestHandler(uri);
    }

    public String registerStaticRequestHandler(String name) {
        return requestHandler.registerStaticRequestHandler(name);
    }

    private Map renderContext = new HashMap();

    public void renderOnce(String token, F f) {
        // The token is recorded before f runs, so f runs at most once per token per Renderer, even
        // if f calls renderOnce with the same token.
        if (!renderContext.containsKey(token)) {
            renderContext.put(token, Boolean.TRUE);
            f.f();
        }
    }

    public boolean isIe7ScriptEnabled() {
        return ie7ScriptEnabled;
    }

    public void setIe7ScriptEnabled(boolean ie7ScriptEnabled) {
        this.ie7ScriptEnabled = ie7ScriptEnabled;
    }

    public void registerOnLoadFunction(String function) {
        // Functions are kept in registration order and later emitted in that order.
        onLoadFunctions.add(function);
    }

    protected String generateOnloads() {
        // With "init();" and "focus();" registered, the result is a window.onload function whose
        // body holds those two lines, each followed by a newline.
        String onloads = "\n" + "window.onload = function () {\n";

        for (Iterator it = onLoadFunctions.iterator(); it.hasNext();) {
            String function = (String) it.next();
            onloads += function + "\n";
        }
        onloads += "      }\n";

        return onloads;
    }
}
