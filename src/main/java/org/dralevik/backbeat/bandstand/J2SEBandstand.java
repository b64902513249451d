/*
 * Provides runtime services without JNDI: lookup returns the requested name itself, looky does
 * nothing, and orderedLookup returns null.
 */
package org.dralevik.backbeat.bandstand;

import java.util.Collection;

/**
 * Runtime Services
 *
 */
public class J2SEBandstand extends Bandstand {

    @Override
    public Object lookup(String name) {
        return name;
    }

    @Override
    public void looky() {
        // Does nothing...
    }

    @Override
    public Collection<String> orderedLookup(String baseName) {
        return null;
    }
}
