package org.dralevik.monk;

/**
 *  Describes a Boolean by its text, in a "value" attribute, as LongXMLInfo does a Long.
 */
public class BooleanXMLInfo extends LongXMLInfo { 

    public BooleanXMLInfo() throws XMLInfoException { 
        super( java.lang.Boolean.class );
    } // Constructor

} // BooleanXMLInfo
