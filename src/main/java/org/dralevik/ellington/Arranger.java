package org.dralevik.ellington;

import java.util.Map;
import java.util.logging.Logger;

import org.dralevik.DralevikException;

/**
 * Contract for pluggable strategies by which Ellington obtains configuration
 * information.
 *
 */
public abstract class Arranger {
    /**
     * Shared by every Arranger subclass, so all of their messages go to the
     * "org.dralevik.ellington" logger.
     */
    protected static final Logger log = Logger.getLogger("org.dralevik.ellington");

    /**
     * Uses this arranger's strategy to obtain values for the supplied array of
     * property names.  Returns a non-null <code>Map</code> of property names
     * to property values.<p>Be sure to include an entry for each property
     * name supplied in the array, even for those values for which there is
     * no value found.  If a property has no value, the map value should
     * be a <code>null</code>.
     *
     * @param propertyNames names for which the caller wishes
     * to obtain values
     * @return a non-null <code>Map</code> between the
     * supplied property names and their values (or <code>null</code>
     * if no value is found).
     */
    public abstract Map<String, Object> arrange(String[] propertyNames) throws DralevikException;
}
