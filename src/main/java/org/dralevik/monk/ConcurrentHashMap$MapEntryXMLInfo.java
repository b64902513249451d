package org.dralevik.monk;

/**
 *  Represents a ConcurrentHashMap's Map.Entry, as HashMap$NodeXMLInfo does a HashMap's.
 */
public class ConcurrentHashMap$MapEntryXMLInfo extends XMLInfo  { 
  
    /**
     * Describes Map.Entry as a map-entry element holding key and value elements.
     */
    public ConcurrentHashMap$MapEntryXMLInfo() throws XMLInfoException { 

        super();
        
        setElementName( "map-entry" );   		
        setObjectClass( java.util.Map.Entry.class );
     
        addElement( "key" );
        addElement( "value" );
    } // Constructor
  
} // ConcurrentHashMap$MapEntryXMLInfo
