package org.dralevik.miles;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.DralevikException;

/**
 * - Stores a blueprint range
 * - Activates the blueprint range with data when a DN lookup is requested
 */

public class JITRange extends Range {

   /**
    * Each instance has its own logger field, looked up by the shared package logger name.
    */
   Logger log = Logger.getLogger("org.dralevik.miles");

	/**
	 * @return Range designated to be the actual aggregation
	 */
	public Range getActualRange() {
		// The actual range is created lazily, so each activation starts from whatever the
		// blueprint already holds. That blueprint data is the fallback used when an activation
		// returns nothing.
		if (actualRange == null) {
			// Initial shallow copy of the contained "blueprint" range
			actualRange = (Range) getBlueprint().clone();
		}

		return actualRange;
	}

	/**
	 * @param actualRange - designates the Range as the actual aggregation 
	 */
	public void setActualRange(Range actualRange) {
		// A range set here is used instead of a blueprint clone until findDN clears the field.
		this.actualRange = actualRange;
	}


	/**
	 * @return Activator object that will create the results set for the actual aggregation
	 */
	public Activator getActivator() {
		return activator;
	}

	public void setActivator(Activator newValue) {
		this.activator = newValue;
	}

	private Range actualRange = null;

	private Activator activator;


	/**
	 * @param inCandidate
	 * @return false
	 * JITRange is never eligible for anything. The actualRange object is the one eligible.
	 */
	public boolean isEligible(Object inCandidate) {
		return false;
	}

	/**
	 * @return actualRange.isLeafNode()
	 */
	public boolean isLeafNode() {
		return this.getActualRange().isLeafNode();
	}


	/**
	 * @return a copy of this JITRange holding a deep copy of the contained "actualRange" Range
	 * @throws AggregationException
	 */
	public Range deepCopy() throws AggregationException {
		// The copy gets its own deep-copied actual range and a cloned Activator, but shares the
		// RangeSurgeon instance with this range.
		JITRange copy = new JITRange();

		// Copy the contained range
		Range actualRangeCopy = getActualRange().deepCopy();
		copy.setActualRange(actualRangeCopy);
		// and the blueprint, from which its later lookups start
		copy.setBlueprint(getBlueprint());

		// Copy the RangeSurgeon
		copy.setRangeSurgeon(this.getRangeSurgeon());

		// Copy the Activator
		Activator activatorCopy = null;
		try {
			activatorCopy = (Activator) this.getActivator().clone();
			copy.setActivator(activatorCopy);
		} catch (CloneNotSupportedException ex) {
			String noWay = "like W, Activator does not support cloning";
			log.log(Level.SEVERE, noWay, ex);
			throw new IllegalStateException(noWay, ex);
		}
		return copy;
	}


	/**
	 * 
	 * @param attributeValue
	 * @return the result of findMembers on the actual range
	 * @throws AggregationException
	 */
	public Range findMembers(Object attributeValue) throws AggregationException {
		return this.getActualRange().findMembers(attributeValue);
	}


	/**
	 * Activates the data set for the DN, populates the actual range with it
	 * and looks the DN up in the actual range.
	 *
	 * @param dn the DN that identifies the aggregate to search for
	 * @return the subordinate (wrapped) range that satisfies the DN, if any
	 */
	public Range findDN(DN dn) throws AggregationException {
		// Every lookup re-activates, so data is fetched per DN rather than cached. After the
		// lookup the field is cleared, so activated data does not carry over into the next call.
		try {
			// Activate the Range with the Activator
			Collection specifiedSet = this.getActivator().activate(dn);

			// Populate the actualRange with the activated data
			//      if there is any activated data; some packaged aggregations
			//      may have stored data in their blueprint ranges which are used
			//      when the blueprint range is used as a "fall back."
			if ((specifiedSet != null) && (specifiedSet.size() > 0)) {
				// An empty or null result skips the add, so the lookup runs against the
				// blueprint's own contents.
				this.getActualRange().addAll(specifiedSet);
			}

			// Look up the range to be returned
			Range answer = this.getActualRange().findDN(dn);

			// Reset the actual range
			this.actualRange = null;

			// Done
			return answer;
		} catch (DralevikException qe) {
			// Only DralevikException from activation or lookup is wrapped here. Other exceptions
			// pass through unchanged.
			String err = "Exception when re-activating designated data set for aggregation";
			log.log(Level.SEVERE, err, qe);
			throw new AggregationException(err, qe);
		}
	}

} // end class JITRange
