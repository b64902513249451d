/*
 * Maps a Counter to a non-collection "count" XML element with groupBy and description attributes
 * and a nested groups element.
 */
package org.dralevik.miles;

import org.dralevik.monk.XMLInfo;
import org.dralevik.monk.XMLInfoException;

public class CounterXMLInfo extends XMLInfo
{
       public CounterXMLInfo() throws XMLInfoException
              {
              super();
              setElementName("count");
              setObjectClass(Counter.class);
              addAttribute("groupBy");
              addAttribute("description");
              setTreatAsCollection(false);
              addElement("groups");
              }

}
