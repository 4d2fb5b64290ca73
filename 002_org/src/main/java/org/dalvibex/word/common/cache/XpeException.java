/*
 * A checked exception for the engine whose getMessage falls back to the cause's message when its
 * own message is null or empty.
 */
package org.dalvibex.word.common.cache;

import org.apache.commons.lang3.StringUtils;

public class XpeException extends Exception {
    private static final long serialVersionUID = 1L;

    @Override
    public String getMessage() {
        String s = super.getMessage();
        if (StringUtils.isEmpty(s) && this.getCause() != null) {
            return this.getCause().getMessage();
        }
        return s;
    }

    public XpeException(String message) {
        super(message);
    }

    public XpeException(Throwable e) {
        super(e);
    }
}
