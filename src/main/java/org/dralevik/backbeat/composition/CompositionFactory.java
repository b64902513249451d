/*
 * Extends Monk with a create method that returns null for any Bandstand and composition ID.
 */
package org.dralevik.backbeat.composition;

import org.dralevik.backbeat.bandstand.Bandstand;
import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

public class CompositionFactory extends Monk {

    public Composition create(Bandstand resources, String compositionID) {
        return null;
    }

    public CompositionFactory() throws MonkException {
    }
}
