/*
 * Describes a Map.Entry for XML as a map-entry element holding key and value child elements, all
 * set up in the constructor.
 */
package org.dralevik.monk;

import java.util.Map;

/**
 *  Represents a Map.Entry.
 */
public class HashMap$NodeXMLInfo extends XMLInfo  { 
  
    public HashMap$NodeXMLInfo() throws XMLInfoException { 

        super();
        
        setElementName( "map-entry" );   		
        setObjectClass( java.util.Map.Entry.class );
     
        addElement( "key" );
        addElement( "value" );
    } // Constructor
  
} // HashMap$NodeXMLInfo
