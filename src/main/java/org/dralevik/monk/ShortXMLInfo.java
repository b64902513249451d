package org.dralevik.monk;

/**
 *  Describes a Short by its text, in a "value" attribute, as LongXMLInfo does a Long.
 */
public class ShortXMLInfo extends LongXMLInfo { 

    public ShortXMLInfo() throws XMLInfoException { 
        super( java.lang.Short.class );
    } // Constructor

} // ShortXMLInfo
