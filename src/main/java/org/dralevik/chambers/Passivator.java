package org.dralevik.chambers;

import org.dralevik.DralevikException;
import org.dralevik.miles.Range;

/**
 * Stores a Range away and answers the key under which it was stored.
 */
public interface Passivator {

    public Long passivate(Range inRange) throws DralevikException;
}
