/*
 * Implements ForwardConduit with a forwardData that ignores its argument, including null, and
 * always returns null.
 */
package org.dralevik.backbeat.io;

import org.dralevik.backbeat.BackBeatException;

public class QueueForwardConduit implements ForwardConduit {
public Object forwardData(Object data) throws BackBeatException {
    return null;
}
}
