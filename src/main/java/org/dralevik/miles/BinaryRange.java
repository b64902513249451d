package org.dralevik.miles;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A range whose candidates are eligible when their attribute of interest lies
 * between a floor and a ceiling value.
 */
public class BinaryRange<MemberType> extends DynamicRange {
	
    private static final Logger log = Logger.getLogger("org.dralevik.miles");

	
	/** 
	 * should begin be inclusive
	 */
	private boolean floorIsInclusive = true;

	
	/** 
	 * should end be inclusive
	 */
	private boolean ceilingIsInclusive = false;
	
	/** 
	 * the bounds of this range.
	 */
	private MemberType floor = null;
	/**
	 * Both bounds must be set and must be Comparable against each other for any candidate to be
	 * eligible. The time getters also expect them to be Long millisecond values.
	 */
	private MemberType ceiling = null;

	@Override
        public boolean isLeafNode() {
            // Only the first member is checked. A List there marks an inner node; anything else,
            // or no members at all, marks a leaf. A Group, which holds its subordinates by key and
            // not by index, is an inner node.
            List oneLevelDown = getMembers();
            if (oneLevelDown == null || oneLevelDown.size() == 0) {
                return true;
            } else if (oneLevelDown instanceof Group) {
                return false;
            } else {
                Object firstUnderling = oneLevelDown.get(0);
                if (firstUnderling instanceof List) {
                    return false;
                } else {
                    return true;
                }
            }
	}
	
        /**
         * This method specifies whether or not the floor value is inclusive
         */
	 public boolean getFloorIsInclusive() {
		return floorIsInclusive;
	}

	 public Class getMemberTypeClass() {
		 // The floor must be set. The class comes from the floor's runtime value, not from
		 // MemberType.
		 return getFloor().getClass();
	 }
	 
	@Override
	public Object clone() {
		// Floor, ceiling, name and description are not carried over. The new members come from
		// cloning this range's blueprint, not from its current members.
		BinaryRange<MemberType> newOne = new BinaryRange<MemberType>();
		try
		{
			Range srcBlueprint = getBlueprint();
			newOne.setBlueprint
			(
					srcBlueprint == null ? 
							null :
								srcBlueprint.shallowCopy()
			);
		}
		catch (AggregationException ex)
		{
			String err = ("AggregationException from BinaryRange.getBlueprint().deepCopy()");
			log.log(Level.SEVERE, err);
			throw new IllegalStateException(err, ex);
		}
		
		newOne.setGetter(getGetter());
		newOne.setSubject(getSubject());
		newOne.setSubjectClass(getSubjectClass());
		newOne.setCeilingIsInclusive(getCeilingIsInclusive());
		newOne.setFloorIsInclusive(getFloorIsInclusive());
		
		Range newMembers = null;
		if (getBlueprint() != null)
		{
			newMembers = (Range) getBlueprint().clone();
		}
		
		newOne.setMembers(newMembers);
		
		return newOne;
	}


	/**
         * This method sets whether or not the floor value is inclusive
         */
	public void setFloorIsInclusive(boolean aFloorIsInclusive) {
		this.floorIsInclusive = aFloorIsInclusive;
	}


	/**
         * This method specifies whether or not the ceiling value is inclusive
         */
	public boolean getCeilingIsInclusive() {
		return ceilingIsInclusive;
	}


	/**
         * This method sets whether or not the ceiling value is inclusive
         */
	public void setCeilingIsInclusive(boolean aCeilingIsInclusive) {
		this.ceilingIsInclusive = aCeilingIsInclusive;
	}


	/**
	 * The floor value of this range
	 */
	public MemberType getFloor() {
		return floor;
	}
	
	public String getEarliestTime() {

	// The formatters are local because SimpleDateFormat is not thread-safe.
	SimpleDateFormat fmtYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");         
        SimpleDateFormat fmtMMDDYYYY = new SimpleDateFormat("MM/dd/yyyy");         

	    // A set floor is cast to Long and shown as a Timestamp string. When it is unset, the
	    // aggregation name is read as MM/dd/yyyy and returned as yyyy-MM-dd. parse(String) reads
	    // from the start of the name, so text after the date is ignored.
	    if (getFloor() == null) {
               // so earliestDate isn't set yet - we may be in the priming process. Try to load one of the dates from the aggregationName
	       String otherTry = getAggregationName();
	       if (otherTry != null) { // we may have a MM/dd/yyyy format
	          try {
                     Date dateFromName = fmtMMDDYYYY.parse(otherTry);
		     return fmtYYYYMMDD.format(dateFromName);
                  } catch (ParseException ex){
		     return ("[NOT SET]");
                  }
               } return ("[NOT SET]"); // if previous return didn't happen
       } else return (new Timestamp((Long) getFloor())).toString(); 
		
	}

        /** Sets the floor value*/
	public void setFloor(MemberType aFloor) {
		this.floor = aFloor;
	}

	/** provides the ceiling value */
	public MemberType getCeiling() {
		return ceiling;
	}
		
	public String getLatestTime() {

        // This mirrors getEarliestTime using the ceiling. Both fall back to the same aggregation
        // name, so while the bounds are unset they return the same day.
        SimpleDateFormat fmtYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");         
        SimpleDateFormat fmtMMDDYYYY = new SimpleDateFormat("MM/dd/yyyy");         

	    if (getCeiling() == null) {
               // so latestDate isn't set yet - we may be in the priming process. Try to load one of the dates from the aggregationName
	       String otherTry = getAggregationName();
	       if (otherTry != null) { // we may have a MM/dd/yyyy format
	          try {
                     Date dateFromName = fmtMMDDYYYY.parse(otherTry);
		     return fmtYYYYMMDD.format(dateFromName);
                  } catch (ParseException ex){
		     return ("[NOT SET]");
                  }
               } 
	   return ("[NOT SET]");
        } else return (new Timestamp((Long) getCeiling())).toString();
	}

	/** sets the ceiling value */
	public void setCeiling(MemberType aCeiling) {
		this.ceiling = aCeiling;
	}

	@Override
	public boolean isEligible(Object inCandidate) {
		
		// A null candidate, a failed attribute lookup or a missing bound each make the candidate
		// ineligible rather than raising an error.
		if (inCandidate == null)
		{
			return false;
		}
		
		Comparable aoi = null;
		try
		{
			// The attribute must be comparable with the bounds, since each bound's compareTo
			// receives it.
			aoi = getAttributeOfInterest(inCandidate);
		}
		catch (AggregationException ex)
		{
			return false;
		}
		
		Comparable low = (Comparable) getFloor();
		if (low == null)
		{
			return false;
		}
		
		Comparable high = (Comparable) getCeiling();
		if (high == null)
		{
			return false;
		}
		
		// With the default flags the range is half-open: floor 10 and ceiling 20 admit 10 and 19
		// but reject 20.
		if (this.floorIsInclusive)
		{
			if (low.compareTo(aoi) > 0)
			{
				return false;
			}
		}
		else // floor is exclusive
		{
			if (low.compareTo(aoi) >= 0)
			{
				return false;
			}
		}

		if (this.ceilingIsInclusive)
		{
			if (high.compareTo(aoi) < 0)
			{
				return false;
			}
		}
		else // ceiling is exclusive
		{
			if (high.compareTo(aoi) <= 0)
			{
				return false;
			}
		}

		return true;
	}
	
	@Override
	public Range deepCopy()
	throws AggregationException
	{
		// Floor, ceiling, getter and the other settings are shared by reference. Only the members
		// are copied deeply.
		BinaryRange<MemberType> copy = new BinaryRange<MemberType>();
		copy.setAggregationName(this.getAggregationName());
		copy.setAggregationType(this.getAggregationType());
		Range srcBlueprint = this.getBlueprint();
		copy.setBlueprint
		(
				srcBlueprint == null ? 
						null : 
						srcBlueprint.shallowCopy()
		);
		copy.setCeiling(this.getCeiling());
		copy.setCeilingIsInclusive(this.getCeilingIsInclusive());
		copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
		copy.setDescription(this.getDescription());
		copy.setDnNode(this.getDnNode());
		copy.setFloor(this.getFloor());
		copy.setFloorIsInclusive(this.getFloorIsInclusive());
		copy.setGetter(this.getGetter());
		copy.setInquiryMethod(this.getInquiryMethod());
		copy.setPassivator(this.getPassivator());
		copy.setPersistenceHandle(this.getPersistenceHandle());
		copy.setSerializable(this.isSerializable());
		copy.setSubject(this.getSubject());
		copy.setSubjectClass(this.getSubjectClass());
		copy.setContext(this.getContext());
		copy.setRangeSurgeon(this.getRangeSurgeon());
		
		List srcMembers = this.getMembers();
		List copyList = null;
		if (srcMembers == null) {
		    copy.setMembers((List) null);
                } else {
		    // A members list that is itself a Range is deep-copied whole. Otherwise each Range
		    // element is deep-copied and given the copy as its context, and elements that are not
		    // Ranges are not copied.
		    if (!(srcMembers instanceof Range)) {
		          copyList = new ArrayList();
			  Iterator memberIter = srcMembers.iterator();
			  while (memberIter.hasNext()) {
			         Object currSrcMember = memberIter.next();
				 if (currSrcMember instanceof Range) { 
				    Range srcRange = (Range) currSrcMember;
				    Range copyRange = srcRange.deepCopy();
				    copyRange.setContext(copy);
    	                            copyList.add(copyRange);
                                 }
                           }
                    } else copyList = ((Range)srcMembers).deepCopy();
		    copy.setMembers(copyList);
                }
		return copy;
		
	}

	@Override
	public <T> T shallowCopy(Class<T> factory, T source)
	throws AggregationException
	{
		
		// Fields are filled only when emptyCopy yields a BinaryRange, and source must then be a
		// BinaryRange too. Members are not copied, and the blueprint is taken from source.
		T dest = this.emptyCopy(factory, source);
		
		if (dest instanceof BinaryRange)
		{
			BinaryRange destRange = (BinaryRange) dest;
			BinaryRange sourceRange = (BinaryRange) source;

			destRange.setAggregationName(sourceRange.getAggregationName());
			destRange.setAggregationType(sourceRange.getAggregationType());
			Range srcBlueprint = sourceRange.getBlueprint();
			destRange.setBlueprint
			(
					srcBlueprint == null ? 
							null : 
							srcBlueprint.shallowCopy()
					);

			destRange.setDeclaredNodeStructure(sourceRange.getDeclaredNodeStructure());
			destRange.setDescription(sourceRange.getDescription());
			destRange.setDnNode(sourceRange.getDnNode());
			destRange.setGetter(sourceRange.getGetter());
			destRange.setInquiryMethod(sourceRange.getInquiryMethod());
			destRange.setPassivator(sourceRange.getPassivator());
			destRange.setPersistenceHandle(sourceRange.getPersistenceHandle());
			destRange.setSerializable(sourceRange.isSerializable());
			destRange.setSubject(sourceRange.getSubject());
			destRange.setSubjectClass(sourceRange.getSubjectClass());
			destRange.setTransformerClass(sourceRange.getTransformerClass());
			
			destRange.setCeiling(sourceRange.getCeiling());
			destRange.setCeilingIsInclusive(sourceRange.getCeilingIsInclusive());
			destRange.setFloor(sourceRange.getFloor());
			destRange.setFloorIsInclusive(sourceRange.getFloorIsInclusive());
		}
		return dest;
	}

	/**
	 * Two binary ranges are equal when their floors and their ceilings are
	 * equal (or both null).
	 * 
	 * members is not considered for comparison
	 * blueprint is not considered for comparison
	 * floorIsInclusive and ceilingIsInclusive are not considered for comparison
	 * 
	 */
        @Override
	public boolean equals(Object inRHS) {
		// The inclusive flags are ignored, so [10,20) equals [10,20].
		if (inRHS == null) {
		    return false;
                } else if (inRHS instanceof BinaryRange) {
	           BinaryRange rhs = (BinaryRange) inRHS;
		   BinaryRange lhs = this;
		   Object rhsFloor = rhs.getFloor();
		   Object lhsFloor = lhs.getFloor();

                   if (lhsFloor == null && rhsFloor != null) { 
		        return false;
		   } else if (lhsFloor != null && rhsFloor == null) { 
		        return false;
                   } else if (lhsFloor != null && rhsFloor != null && !lhsFloor.equals(rhsFloor)){ 
		        return false;
		   } 
		    
		    Object rhsCeiling = rhs.getCeiling();
		    Object lhsCeiling = lhs.getCeiling();

                    if (lhsCeiling == null && rhsCeiling != null) { 
		        return false;
		    } else if (lhsCeiling != null && rhsCeiling == null) { 
		        return false;
                    } else if (lhsCeiling != null && rhsCeiling != null && !lhsCeiling.equals(rhsCeiling)) { 
		        return false;
		    } 
		    
	            if (lhsFloor == null && rhsFloor == null && lhsCeiling == null && rhsCeiling == null) {
			return true;
                    } else if ((lhsFloor == null || lhsFloor.equals(rhsFloor)) && (lhsCeiling == null || lhsCeiling.equals(rhsCeiling))) {
                        return true;
		    } else {
		        return false;
                    }
                }  else {
		      return false; 
		}
	}
}
