package org.dralevik.backbeat.transformer;


/**
 * Converts an object from one form into another.
 */
public interface Transformer {

    public Object transform(Object inObject) throws TransformerException;
}
