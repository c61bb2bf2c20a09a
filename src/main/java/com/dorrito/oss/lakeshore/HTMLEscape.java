package com.dorrito.oss.lakeshore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLEscape {
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z][a-zA-Z0-9]*);");

    /**
     * Escapes &amp;, &lt;, &gt; and &quot;. An &amp; that already starts an entity reference is
     * kept, so a value escaped twice shows as escaped once.
     */
    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        Matcher entity = ENTITY.matcher(value);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '&') {
                buffer.append(entity.region(i, value.length()).lookingAt() ? "&" : "&amp;");
            } else if (c == '<') {
                buffer.append("&lt;");
            } else if (c == '>') {
                buffer.append("&gt;");
            } else if (c == '"') {
                buffer.append("&quot;");
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }
}
