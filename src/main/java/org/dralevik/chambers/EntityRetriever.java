package org.dralevik.chambers;


/**
 * Turns a request, such as an identifier, into the object it names.
 */
public interface EntityRetriever {

    public Object retrieve(Object inRequest) throws RetrieverException;
}
