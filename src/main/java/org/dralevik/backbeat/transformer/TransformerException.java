/*
 * Checked exception for failures while converting an object; it carries a message and, optionally,
 * the exception that caused it.
 */
package org.dralevik.backbeat.transformer;

import org.dralevik.backbeat.BackBeatException;

/**
 * Signals a failure while transforming an object.
 */
public class TransformerException extends BackBeatException {

    public TransformerException(String inMsg) {
        super(inMsg);
    }

    public TransformerException(String inMsg, Throwable inOriginal) {
        super(inMsg, inOriginal);
    }
}
