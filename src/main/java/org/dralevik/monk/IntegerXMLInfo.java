package org.dralevik.monk;

/**
 *  Describes a Integer by its text, in a "value" attribute, as LongXMLInfo does a Long.
 */
public class IntegerXMLInfo extends LongXMLInfo { 

    public IntegerXMLInfo() throws XMLInfoException { 
        super( java.lang.Integer.class );
    } // Constructor

} // IntegerXMLInfo
