package org.dralevik.miles;

import java.io.Serializable;

/** A class to mediate between source and destination Ranges.
 */
public interface RangeSurgeon extends Serializable {
   
	/** Operates on a source Range and returns the resulting Range.
	 * @param source the Range to operate on;
	 * @return a Range destination object;
	 * @throws AggregationException
	 */
	public Range operateOn(Range source) throws AggregationException;
}
