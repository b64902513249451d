/*
 * Holds Range objects in insertion order and finds the first one whose declared node structure and
 * aggregation type both equal the given strings; getThis returns the list itself.
 */
package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/** A Collection of Range objects.
 */

public class RangeCollection<T extends Range> extends ArrayList<T> implements Collection<T> {

    private static final Logger log = Logger.getLogger("org.dralevik.miles");
    /**
     * Public constructor; creates an empty RangeCollection.
     */
    public RangeCollection() {
        log.finest("RangeCollection ctor");
    }

    public RangeCollection<T> getThis() {
        return this;
    }

    /**
     * Returns the first match in list order, or null if none; members with a null structure or
     * type never match, and null arguments match nothing.
     */
    public T findRange( String inNodeStructure, String inAggregationType) {
        
        for(T m : this) {
            String memberNodeStructure = m.getDeclaredNodeStructure();
            String memberAggType = m.getAggregationType();

            if(null != memberNodeStructure && memberNodeStructure.equals(inNodeStructure) &&
                    (null != memberAggType  && memberAggType.equals(inAggregationType))) {
                return m;
            }
        }

        return null;
    }

}
