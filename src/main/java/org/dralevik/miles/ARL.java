package org.dralevik.miles;

/**
 * Represents an ARL expression anchored on a top-level
 * {@link Range Range} instance.
 */
public class ARL {
    private String fullARL = null;
    /**
     * The proximal <code>Range</code> instance.
     */
    private Range root = null;


    /**
     * Serves as the factory method for building ARL
     * expressions.
     *
     * @param topLevel the top-level <code>Range</code>
     * @return a <code>ARL</code> instance
     */
    public static ARL createARL(Range topLevel) {
        // The constructor is private, so this is the only way to get an instance.
        return new ARL(topLevel);
    }

    /**
     * Hides the constructor.
     *
     * @param topLevel ARLs all must have an initial
     * <code>Range</code> on which to anchor subsequent
     * relative evaluations.
     */
    private ARL(Range topLevel) {
    }


    public String find(String query) {
        return null;
    }
}
