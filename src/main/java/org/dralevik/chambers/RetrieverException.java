package org.dralevik.chambers;

import org.dralevik.DralevikException;

/**
 * Signals a failure while retrieving an object.
 */
public class RetrieverException extends DralevikException {

    public RetrieverException(String inMsg) {
        super(inMsg);
    }

    public RetrieverException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }
}
