package org.dralevik.backbeat.supplier;

import org.dralevik.backbeat.BackBeatException;

/**
 * Signals a failure while a Supplier acquires information.
 */
public class SupplierException extends BackBeatException {

    public SupplierException(String inMsg) {
        super(inMsg);
    }

    public SupplierException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }
}
