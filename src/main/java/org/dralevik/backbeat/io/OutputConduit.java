package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

/**
 * Writes data to an external destination.
 */
public interface OutputConduit {

    public Object writeData(Object inData) throws BackBeatException;
}
