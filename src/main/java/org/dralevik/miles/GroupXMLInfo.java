/*
 * Maps a Group to XML: the group-by-aggregation element, its groupBy and description attributes,
 * and a nested groups element.
 */
package org.dralevik.miles;

import org.dralevik.monk.XMLInfo;
import org.dralevik.monk.XMLInfoException;

/**
 * Specifies the XML mapping for {@code Group}
 */
public class GroupXMLInfo
        extends XMLInfo {

    public GroupXMLInfo()
            throws XMLInfoException {

        setObjectClass(Group.class);
        setElementName("group-by-aggregation");
        addAttribute("groupBy");
        addAttribute("description");
        // Group is mapped as a single object, not as a collection.
        setTreatAsCollection(false);
        addElement("groups");
    }
}
