/*
 * Signals aggregation failures, such as an unset subject class or a non-String DN node value,
 * optionally carrying the underlying cause.
 */
package org.dralevik.miles;

import org.dralevik.DralevikException;

public class AggregationException
        extends DralevikException {

    /**
     * Passes the original throwable up as the cause, so it stays attached to the message.
     */
    public AggregationException(String msg, Throwable orig) {
        super(msg, orig);
    }

    public AggregationException(String msg) {
        super(msg);
    }

    public AggregationException() {
        super();
    }
}
