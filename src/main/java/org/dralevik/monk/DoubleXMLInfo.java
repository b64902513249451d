package org.dralevik.monk;

/**
 *  Describes a Double by its text, in a "value" attribute, as LongXMLInfo does a Long.
 */
public class DoubleXMLInfo extends LongXMLInfo { 

    public DoubleXMLInfo() throws XMLInfoException { 
        super( java.lang.Double.class );
    } // Constructor

} // DoubleXMLInfo
