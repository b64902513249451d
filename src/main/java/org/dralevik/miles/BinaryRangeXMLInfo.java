package org.dralevik.miles;

import org.dralevik.monk.XMLInfo;
import org.dralevik.monk.XMLInfoException;

/**
 * This is the special persistence handler for a <code>BinaryRange</code> instance
 */
public class BinaryRangeXMLInfo
	extends XMLInfo
{
	public BinaryRangeXMLInfo()
	throws XMLInfoException
	{
		// The attribute names match getEarliestTime and getLatestTime, which render the floor and
		// ceiling as text.
		super();
		this.setElementName("binary-range");
		this.setObjectClass(BinaryRange.class);
		this.addAttribute("earliestTime");
		this.addAttribute("latestTime");
		this.addAttribute("description");
		this.addElement("members");
	}
}
