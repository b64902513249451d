package org.dralevik.monk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TestXMLIntrospector { 
    
     /**
     * Use this to introspect on existing classes:  Hash Map
     */
    public static void main( String[] argv ) { 

            Map map = new java.util.HashMap();
            map.put( "key1", "value1" );

            Iterator iter = map.entrySet().iterator();
      
      // The entry's runtime class is a HashMap implementation class, not Map.Entry, and that class
      // is what gets introspected.
      Object obj = iter.next();

          try { 
          // Failures are ignored; the run only shows whether introspection completes.
          XMLIntrospector.getXMLInfo( obj.getClass() );
        } // try
        catch (XMLInfoException XMLIEX) { 
        } // catch
            
    } // main
    
} // TestXMLIntrospector
