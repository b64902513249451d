/*
 * Keys an object by its toString() result alone, passing a shared one-name getter list, built once
 * at class load, to PrimaryKey.
 */
package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Collection;

public class SingleStringPrimaryKey extends PrimaryKey {
    
    private static Collection<String> toStringGetter;

    static {
        toStringGetter = new ArrayList(1);
        toStringGetter.add("toString");
    }

    public SingleStringPrimaryKey(Object inTargetObject) throws AggregationException {
        super(inTargetObject,toStringGetter);
    }
}
