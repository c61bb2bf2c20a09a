package com.dorrito.oss.lakeshore.requesthandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class EntityParser {
    private static final Pattern NAMED_ENTITY = Pattern.compile("&([a-zA-Z][a-zA-Z0-9]*);");

    /**
     * Turns named HTML entity references other than XML's own five into numeric ones, so that the
     * text parses as XML: &amp;nbsp; becomes &amp;#160;.
     */
    public static String replaceCharacterWithNumberEntities(String html) {
        Matcher matcher = NAMED_ENTITY.matcher(html);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group();
            String character = StringEscapeUtils.unescapeHtml4(entity);
            if (!matcher.group(1).matches("amp|lt|gt|quot|apos") && !character.equals(entity)) {
                entity = "&#" + character.codePointAt(0) + ";";
            }
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(entity));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
