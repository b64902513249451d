package org.dralevik.backbeat.validation;

import org.dralevik.backbeat.BackBeatException;

/**
 * Signals that a result was rejected or could not be validated.
 */
public class ValidationException extends BackBeatException {

    public ValidationException(String inMsg) {
        super(inMsg);
    }

    public ValidationException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }
}
