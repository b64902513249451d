package org.dralevik.backbeat;

import org.dralevik.DralevikException;

/**
 * Signals a failure in a BackBeat component.
 */
public class BackBeatException extends DralevikException {

    public BackBeatException(String inMsg) {
        super(inMsg);
    }

    public BackBeatException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }
}
