/*
 * Joins elements' string forms with commas and no spaces.
 */
package com.torrolix.and.keymapper.support;

import java.util.Collection;

public final class CollectionJoiner {
    /**
     * A comma is added only after non-empty output, so ["", "a"] gives "a".
     */
    public static <T> String joinWithComma(Collection<T> collection) {
        StringBuffer result = new StringBuffer();
        for (T row : collection) {
                if (result.length() > 0)
                    result.append(",");
                result.append(row);
            }
        return result.toString();
    }

}
