package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

/**
 * Passes the internal form of a result on.
 */
public interface ForwardConduit {

    public Object forwardData(Object inData) throws BackBeatException;
}
