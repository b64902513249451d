package org.dralevik.coltrane;

import org.dralevik.DralevikException;

/**
 * Signals that rules could not be fired.
 */
public class RulesException extends DralevikException {

    public RulesException(String inMsg) {
        super(inMsg);
    }
}
