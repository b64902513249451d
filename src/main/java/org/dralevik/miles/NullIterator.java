/*
 * Iterator over no elements: hasNext is always false, and next always throws
 * NoSuchElementException.
 */
package org.dralevik.miles;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over nothing.
 */
public class NullIterator implements Iterator {

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }
}
