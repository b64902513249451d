package org.dralevik.backbeat.dataportal;

import org.dralevik.backbeat.BackBeatException;

/**
 * Exchanges the external form of a request for data from an external source.
 */
public interface DataPortal {

    public Object getData(Object inContext) throws BackBeatException;
}
