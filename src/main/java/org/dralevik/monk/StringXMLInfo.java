package org.dralevik.monk;

/**
 *  Describes a String by its text, in a "value" attribute, as LongXMLInfo does a Long.
 */
public class StringXMLInfo extends LongXMLInfo { 

    public StringXMLInfo() throws XMLInfoException { 
        super( java.lang.String.class );
    } // Constructor

} // StringXMLInfo
