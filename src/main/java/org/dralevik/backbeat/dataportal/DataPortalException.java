package org.dralevik.backbeat.dataportal;

import org.dralevik.backbeat.BackBeatException;

/**
 * Signals a failure while a data portal exchanges data.
 */
public class DataPortalException extends BackBeatException {

    public DataPortalException(String inMsg) {
        super(inMsg);
    }

    public DataPortalException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }
}
