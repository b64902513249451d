package org.dralevik.miles;

import org.dralevik.monk.XMLInfo;
import org.dralevik.monk.XMLInfoException;

/** An XMLInfo class for the Dralevik PrimaryKey class.
 * Maps the "primary-key" element, with its "key" attribute, to PrimaryKey.
 */
public class PrimaryKeyXMLInfo extends XMLInfo  {

    public PrimaryKeyXMLInfo() throws XMLInfoException {

        super();
        // Registers the element name, the target class and the single "key" attribute for this
        // mapping.
        this.setElementName("primary-key");
        this.setObjectClass(PrimaryKey.class);
        this.addAttribute("key");

    }
}
