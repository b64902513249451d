/*
 * Describes a Long, or a value of another class given to the protected constructor, as an element
 * with one read-only value attribute. That attribute is read through the class's toString method.
 * Each constructor sets everything up, and any reflection or introspection failure is rethrown as
 * XMLInfoException.
 */
package org.dralevik.monk;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public class LongXMLInfo extends XMLInfo { 
    
    public LongXMLInfo() throws XMLInfoException { 

        this( java.lang.Long.class );
        setElementName( "double-value" );
    } // Constructor

    /**
     * Describes any value of valueClass by its toString text, as a Long is described; its element
     * is named after the class, for example string-value.
     */
    protected LongXMLInfo( Class valueClass ) throws XMLInfoException { 

        super();        

        setObjectClass( valueClass );
        setElementName( valueClass.getSimpleName().toLowerCase() + "-value" );

        Method getter = null;
        
        // A null parameter-type array is taken as no parameters, and getMethod also finds public
        // inherited methods, so Object's toString serves any class that does not override it.
        try { 
           getter =
                getObjectClass().getMethod( "toString", (Class[])null ); 
        } // try
        catch (java.lang.SecurityException ex ) { 
          throw new XMLInfoException(
                  "SecurityException when getting toString from " + valueClass.getName(), ex );
        } // catch
        catch (java.lang.NoSuchMethodException ex ) { 
          throw new XMLInfoException(
                  "NoSuchMethodException when getting toString from " + valueClass.getName(), ex );
        } // catch

        try { 
              // Passing null as the write method makes value a read-only property whose text comes
              // from toString.
              PropertyDescriptor valueProperty =
                  new PropertyDescriptor( "value", getter, null );

              addAttribute( valueProperty );
            }  // try
            catch (java.beans.IntrospectionException ex1) { 
              throw new XMLInfoException("IntrospectionException when trying to create a " +
                                         "'toString' Property Descriptor", ex1
              );
            } // catch
        
    } // Constructor

} // LongXMLInfo
