package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

/**
 * Reads data from an external source.
 */
public interface InputConduit {

    public Object getData(Object inContext) throws BackBeatException;
}
