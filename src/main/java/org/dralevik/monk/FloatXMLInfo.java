package org.dralevik.monk;

/**
 *  Describes a Float by its text, in a "value" attribute, as LongXMLInfo does a Long.
 */
public class FloatXMLInfo extends LongXMLInfo { 

    public FloatXMLInfo() throws XMLInfoException { 
        super( java.lang.Float.class );
    } // Constructor

} // FloatXMLInfo
