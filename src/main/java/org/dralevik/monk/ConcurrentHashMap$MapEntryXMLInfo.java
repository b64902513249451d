package org.dralevik.monk;

/**
 *  Represents a ConcurrentHashMap's Map.Entry as HashMap$NodeXMLInfo does a HashMap's: a
 *  map-entry element holding key and value elements.
 */
public class ConcurrentHashMap$MapEntryXMLInfo extends HashMap$NodeXMLInfo { 

    public ConcurrentHashMap$MapEntryXMLInfo() throws XMLInfoException { 
        super();
    } // Constructor

} // ConcurrentHashMap$MapEntryXMLInfo
