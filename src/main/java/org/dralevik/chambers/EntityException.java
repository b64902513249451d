package org.dralevik.chambers;

import org.dralevik.DralevikException;

/**
 * Signals a failure while converting XML to entities.
 */
public class EntityException extends DralevikException {

    public EntityException(String inMsg) {
        super(inMsg);
    }

    public EntityException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }
}
