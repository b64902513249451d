package org.dralevik.miles;

import java.util.Collection;

/**
 * A primary key whose column values can be supplied directly.
 */
public class InlinePrimaryKey
        extends PrimaryKey {

    // -------- constructors --------
    
    /**
     * Build the key from the values the getters return for the target object.
     *
     * @param inTargetObject the object the key is read from
     * @param inGetters the getters yielding the key columns
     * @throws AggregationException if the key cannot be built
     */
    public InlinePrimaryKey(Object inTargetObject,
                      Collection inGetters)
                            throws AggregationException {
        // The superclass reads the key column values from the target object through the given
        // getters.
        super(inTargetObject,inGetters);
    }
    
    /**
     * Build the key from the given column values.
     *
     * @param inValues the key column values
     */
    public InlinePrimaryKey(Collection inValues) {
        // The column values are cached directly, with no target object or getters involved. The
        // domain is fixed to InlinePrimaryKey itself.
        setCachedColumnValues(inValues);
        setDomain(InlinePrimaryKey.class);
    }
}
