package org.dralevik.miles;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class DynamicRange extends Range {
	private static final Logger log = Logger.getLogger("org.dralevik.miles");
	
	/**
	 * Method is not serializable, so this field is skipped on write and only its name travels, via
	 * overriddenAddName.
	 */
	private transient Method overriddenAdd = null;
	private String overriddenAddName = null;
	private static final String ROLL_UP_ADD_METHOD = "addByRollingUp";
	
	/**
	 * Parameter-type list for the getMethod lookup in create: a single Object argument.
	 */
	private	static Class[] objectClassArray = null;

	static {
		Class objectsClass = null;
		try {
			objectsClass = Class.forName("java.lang.Object");
		}
		catch (ClassNotFoundException cnfe) {
			System.err.println("fatal error, cannot find Object's class(!)");
			throw new IllegalStateException
			                            ("fatal error, cannot find Object's class(!)");
		}
		objectClassArray = new Class[1];
		objectClassArray[0] = objectsClass;
	}

	/**
	 * The name must be captured before defaultWriteObject so the current method, or null, is what
	 * gets written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
	    // workaround because Method is not serializable.	
		overriddenAddName =
		    (overriddenAdd == null) ? null : overriddenAdd.getName();
		out.defaultWriteObject();
	}

	/**
	 * The roll-up method is found again by the name writeObject kept.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (overriddenAddName != null) {
			try {
				overriddenAdd = DynamicRange.class.getMethod(overriddenAddName, objectClassArray);
			} catch (NoSuchMethodException ex) {
				String err = "Unable to find method 'DynamicRange." + overriddenAddName + "'";
				log.log(Level.SEVERE, err, ex);
				throw new IllegalStateException(err, ex);
			}
		}
	}
	
	@Override
	public boolean isLeafNode() {
		// This is a leaf node unless the first member is itself a List.
		List oneLevelDown     = getMembers();
		// A null or empty member list counts as a leaf.
		if (oneLevelDown    == null) return true;
		if (oneLevelDown.size() == 0)   return true;
		Object firstUnderling = oneLevelDown.get(0);
		if (firstUnderling instanceof java.util.List) {
			return false;
		}
		else {
			return true;
		}
	}
	
    // isLhsRollup identifies the condition that tells us we need to roll up
    // in to this node, as a leaf, from the 'next higher up' entries.
	 public DynamicRange create (DNNode toSupport) throws AggregationException	{
		 DynamicRange answer = new DynamicRange();
		 if (toSupport.isLhsRollup()) {
			 /*
			  * Adds to the new range are routed through
			  * 'addByRollingUp'.
			  */
			 Class dynamicRangeClass = null;
			 try {
				 dynamicRangeClass = 
					 Class.forName("org.dralevik.miles.DynamicRange");
			 }
			 catch (ClassNotFoundException ex) {
				 String fatal =
					"I am unable to find my own class " +
					"(org.dralevik.miles.DynamicRange) via Class.forName(!)";
				log.log(Level.SEVERE,fatal,ex);
				throw new AggregationException (fatal,ex);
			 }
			 try {
				 // getMethod finds only public methods, so addByRollingUp must stay public and
				 // take exactly one Object parameter.
				 answer.overriddenAdd =
					 dynamicRangeClass.getMethod(ROLL_UP_ADD_METHOD,
					                             objectClassArray);
			 }
			 catch (SecurityException ex) {
				String err =
					"SecurityException when trying to get Method " +
					"'DynamicRange." + ROLL_UP_ADD_METHOD + "'";
				log.log(Level.SEVERE,err);			 	
				throw new AggregationException(err,ex);
			 }
			 catch (NoSuchMethodException ex) {
				String err =
					"NoSuchMethodException when trying to getMethod " +
					"'DynamicRange." + ROLL_UP_ADD_METHOD + "'";
				log.log(Level.SEVERE,err);			 	
				throw new AggregationException(err,ex);
			 }
		 }
		 return answer;
	 }
	
	
	
	public DynamicRange () {
		super();
		// Iterators over this list work on a snapshot, so adds made while iterating do not throw
		// ConcurrentModificationException.
		setMembers(new CopyOnWriteArrayList());	
	}
	
	@Override
	public boolean isEligible(Object inCandidate) {
		return true; // Accept anything
	}

	@Override
	public Range findMembers(Object attributeValue)
	                                           throws AggregationException{
		if (getMembers() == null) return null;
		// Only String attribute values are accepted; anything else is logged and rejected.
		if (attributeValue instanceof String) {
		}
		else {
			String err =
			    "Cannot process DN nodes of type '" +
			     attributeValue.getClass().getName();
			log.log(Level.SEVERE,err);
			throw new AggregationException(err);
		}
		String whomString = (String) attributeValue;
		
		DynamicRange answer = new DynamicRange();
		answer.setAggregationName   (getAggregationName());
		Range srcBlueprint = getBlueprint();
		answer.setBlueprint      (srcBlueprint == null ? null :
		                     srcBlueprint.shallowCopy());
		answer.setDescription       (getDescription());
		answer.setGetter            (getGetter());
		// The result gets no override, so its add appends directly to this ArrayList.
		answer.setMembers(new ArrayList());
		answer.setSubject           (getSubject());
		answer.setSubjectClass      (getSubjectClass());
		answer.setAggregationType   (getAggregationType());
		answer.setDeclaredNodeStructure(getDeclaredNodeStructure());
		answer.setTransformerClass  (getTransformerClass());
		
		// The value is compiled as a regular expression, so regex metacharacters in it are
		// significant.
		Pattern pattern = Pattern.compile(whomString);
		Iterator memberIter = getMembers().iterator();
		while (memberIter.hasNext()) {
			Object currentMember = memberIter.next();
			/*
			 * String members must equal the attribute value;
			 * Range members are matched against it as a
			 * regular expression and added as deep copies.
			 */
			if (currentMember instanceof String) {
				// String members use plain equality, not the pattern. Members that are neither
				// String nor Range are never included.
				if (currentMember.equals(attributeValue)) {
					answer.add(currentMember);
				}
			}
			else if (currentMember instanceof Range) {
				Range currMemberRange = (Range) currentMember;
				if (currMemberRange.matches(pattern)){
					answer.add(currMemberRange.deepCopy());
				}
			}
		}
		return answer;
	}

	/**
	 * For a DynamicRange, we can find DNs to 'any
	 * depth' of (aggregation) nesting.
	 * 
	 * @param dn The aggregation path to search for
	 * @return the set of matching member nodes
	 * @throws AggregationException 
	 */
	@Override

	public Range findDN(DN dn) throws AggregationException {
		Range foundMembers = null;
		String subjectClass = getSubjectClass();
		// A subject class is required because it is compared with the LHS of the DN's top node.
		if (subjectClass != null &&
			    subjectClass.length() != 0) {
		}
		else {
			String err =
		 "subject class is not set, cannot process DN '" + 
		 dn + "'";
			log.log(Level.SEVERE,err);
			throw new AggregationException(err);
		} // end-else subjectClass is not set
		
		// Now let's walk that DN, starting at the first node.
		DNNode<String,String> topNode = dn.peek();
		
		if (subjectClass.equals(topNode.LHS)) {
		    /*
		     * Good, we have a match! Now we have to see
		     * whether there is more path beneath.
		     */
			foundMembers = findMembers(topNode.RHS);
			// No member list means no match at this level.
			if (foundMembers == null) return null;
			foundMembers.setDnNode(topNode);	
 			// This mutates the caller's DN; on return its head node has been removed.
 			dn.poll(); // here we consume the head of the DN
 			if (dn.peek() == null) {
 			    // There is no path beneath, so all ungrouped members
 				// of THIS range meet the requirements.
 				return foundMembers;
 			}
 				// There IS more path after we have
 			    // eaten the head node.  So we now apply
 			    // the REMAINDER of our DN (that is, after
 				// we take the top node out) along the
 				// subtree.
 			Iterator foundMemberIter = foundMembers.iterator();
			while (foundMemberIter.hasNext()) {
				// Each member gets its own clone, so one subtree's consumption of the DN does not
				// shorten the path seen by the next.
				DN dnForSubtree = (DN) dn.clone();
				Object currFoundMember = foundMemberIter.next();
				/*
				 * some of these may not be aggregations, so
				 * we will only operate down this subtree
				 * if it is a Range.
				 */
				if (currFoundMember instanceof Range) {
					Range subtree = (Range) currFoundMember;
					Range newSubtreeMembers =
						subtree.findDN(dnForSubtree);
					// The subtree's members are replaced by its own search result, which may be
					// null.
					subtree.setMembers(newSubtreeMembers);
				}
			} // end-while there are more members to bubble up
 			return foundMembers;
		} // end-if we find a root-level match
		
		// When the member list is itself a Range, the whole DN is delegated to it unchanged.
		if (getMembers() instanceof Range) {
			Range memberGroup = (Range) getMembers();
			return memberGroup.findDN(dn);
		}
		  // OK - my members are not a range,
		  // so we recurse downward into each member
		  // that is a range.
		Aggregation answer = new Aggregation();
		answer.setAggregationName   (getAggregationName());
		answer.setAggregationType   (getAggregationType());
		Range srcBlueprint = getBlueprint();
		answer.setBlueprint      (srcBlueprint == null ? null :
		                     srcBlueprint.shallowCopy());
		answer.setDeclaredNodeStructure(getDeclaredNodeStructure());
		answer.setDescription       (getDescription());
		answer.setGetter            (getGetter());
		answer.setInquiryMethod     (getInquiryMethod());
		answer.setSubject           (getSubject());
		answer.setSubjectClass("[none]");
		answer.setDnNode(topNode);
		answer.setMembers(new ArrayList());
	
		Iterator memberIter = iterator();
		while (memberIter.hasNext()) {
			Object currMember = memberIter.next();
			if (currMember instanceof Range) {
				Range possibleRange = (Range) currMember;
				Range nextFound = possibleRange.findDN((DN) dn.clone());
				// Members that found nothing are left out of the result.
				if (nextFound != null) {
					answer.members.add(nextFound);
				}
			} // only process if your MEMBER is a RANGE
		} // end-while more members in list
		return answer;
	}
	
	@Override
	public boolean add(Object inCandidate) {
		/*
		 * When an overriding add method has been set
		 * (see create), it is invoked reflectively
		 * in place of the normal add.
		 */
		if (isEligible(inCandidate)) {
			if (overriddenAdd != null) {
				try {
					// The invoked method receives this range as its target; its return value is
					// ignored and true is reported.
					overriddenAdd.invoke(this,inCandidate);
				}
				catch (InvocationTargetException ex) {
				    // add cannot declare checked exceptions, so reflection failures are rethrown
				    // unchecked.
				    String err =
				        "InvocationTargetException from " +
				        "DynamicRange.overriddenAdd";
				    Throwable cause = ex.getCause();
					log.log(Level.SEVERE,err,cause);
				    throw new IllegalStateException
				                    (err,cause);
				}
				catch (IllegalArgumentException ex) {
					String err =
				        "IllegalArgumentException from " +
				        "DynamicRange.overriddenAdd";
					log.log(Level.SEVERE,err,ex);
					throw new IllegalStateException(err,ex);
				}
				catch (IllegalAccessException ex) {
					String err =
				        "IllegalAccessException from " +
				        "DynamicRange.overriddenAdd";
					log.log(Level.SEVERE,err,ex);
					throw new IllegalStateException(err,ex);
				}
				return true; // did it with my overriding add. Done.
			}// end-if this is an overriding add
			// This class's isEligible accepts anything, so false is returned only under a subclass
			// override.
			List subordinates = getMembers();
			subordinates.add(inCandidate);
			// When the member list is itself a Range, it is pointed back at this range as its
			// context.
			if (subordinates instanceof Range) {
				((Range) subordinates).setContext(this);
			}
			return true;
		} // end-if this is a candidate to add
		else {
			return false;
		}
	} // end add for DynamicRange
	
	/**
	 * Inserts the object into this Range's members
	 * at the given index, if there are members.
	 */
	@Override
	public void add(int index, Object element) {
		// Bypasses the override and isEligible; does nothing when there are no members.
		List mems = getMembers();
		if (mems != null) {
		  mems.add (index, element);
		}
	}

	@Override
	public Range deepCopy() throws AggregationException {
		// The copy gets no override, so its adds go straight to its member list. DN node, context
		// and the other references are shared, not copied.
		DynamicRange copy = new DynamicRange();
		copy.setAggregationName  (getAggregationName());
		copy.setAggregationType  (getAggregationType());
		Range srcBlueprint = getBlueprint();
		copy.setBlueprint      (srcBlueprint == null ? null :
		                     srcBlueprint.shallowCopy());
		copy.setDeclaredNodeStructure(getDeclaredNodeStructure());
		copy.setDescription      (getDescription());

		copy.setDnNode           (getDnNode());
		copy.setGetter           (getGetter());
		copy.setInquiryMethod    (getInquiryMethod());
		copy.setPassivator       (getPassivator());
		copy.setPersistenceHandle(getPersistenceHandle());
		copy.setSerializable     (isSerializable());
		copy.setSubject          (getSubject());
		copy.setSubjectClass     (getSubjectClass());
		copy.setContext          (getContext());
		copy.setRangeSurgeon     (getRangeSurgeon());
		List srcMembers = getMembers();
		if (srcMembers != null) {
			Class srcMembersClass = srcMembers.getClass();
			List copyList = shallowCopy(srcMembersClass,srcMembers);
			Iterator memberIter = srcMembers.iterator();
			while (memberIter.hasNext()) {
				Object currSrcMember = memberIter.next();
				// Each nested Range is deep-copied, and its context is pointed at the new copy
				// rather than at this range.
				if (currSrcMember instanceof Range) {
					Range srcRange = (Range) currSrcMember;
					Range copyRange = srcRange.deepCopy();
					copyRange.setContext(copy);
					copyList.add(copyRange);	
				} // doing deepCopy only if our nested member is a range!
				else {
					// Other members, such as Strings, are shared, not copied.
					copyList.add(currSrcMember);
				}
			} // end-while more members
			copy.setMembers(copyList);
			return copy;
		}
		else { // no members
			copy.setMembers(null);
			return copy;
		}
	}

	@Override
	public boolean equals(Object inRHS) {
		return this == inRHS;
	}

}
