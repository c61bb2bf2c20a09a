package com.dorrito.oss.lakeshore;

import java.util.Collection;

public interface AutocompleteBlock {
    /**
     * @param value the text typed so far
     * @return the strings offered for it
     */
    public Collection options(String value);
}
