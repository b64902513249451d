package org.dralevik.monk;

/**
 *  Describes a Byte by its text, in a "value" attribute, as LongXMLInfo does a Long.
 */
public class ByteXMLInfo extends LongXMLInfo { 

    public ByteXMLInfo() throws XMLInfoException { 
        super( java.lang.Byte.class );
    } // Constructor

} // ByteXMLInfo
