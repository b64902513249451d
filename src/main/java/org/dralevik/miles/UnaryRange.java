package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A {@link UnaryRange} contains either a {@link Group} or a collection of lowest level ranges.<br>
 * It has a floor.<br>
 * Higher level ranges can thus use this to represent a one way set of floored alternatives,
 * or a list or a set.
 * 
 *
 */
public class UnaryRange <T extends Comparable> extends Range {

    /** Standard issue logger. */
    private static final Logger log = Logger.getLogger("org.dralevik.miles");

    /**
     * The floor value of this node. Contents should respond positively to the <tt>compareTo()</tt> 
     * method on the contents of this field.
     */
    private T floor = null;

    /**
     * {@inheritDoc}. Note that even if this node is a leaf node, it may also contain
     * either another {@link DynamicRange}, or a {@link Group}.
     * 
     * @return  {@inheritDoc}.
     */
    @Override
    public boolean isLeafNode() {

        // Only a node whose members are themselves a range counts as a leaf node.
        if(getMembers() != null && getMembers() instanceof Range) return true;
        return false;
    }

    /**
     * Returns the floor associated with this node.
     * 
     * @return  the floor associated with this node.
     */
    public T getFloor() {

        return floor;
    }

    /**
     * Sets the floor to a new value.
     * 
     * @param   aFloor      the floor to set.
     */
    public void setFloor(final T aFloor) {

        floor = aFloor;
    }

    /**
     * {@inheritDoc}
     * 
     * @param   inCandidate {@inheritDoc}.
     */
    @Override
    public boolean isEligible(final Object inCandidate) {
        // A null candidate is never eligible.
        if(inCandidate == null) {
            return false;
        }
        
        Comparable aoi = null;
        try {
            // If the attribute cannot be read, the candidate is reported as not eligible and the
            // AggregationException is not passed on.
            aoi = getAttributeOfInterest(inCandidate);
        } catch (AggregationException e) {
            return false;
        }
        
        Comparable lower   = getFloor();
        // With no floor set, no candidate is eligible.
        if(lower == null) {
            return false;
        }
        
        // Eligible when the floor is not below the candidate's attribute of interest
        if(lower.compareTo(aoi) >= 0) {
            // For example, with a floor of 10, an attribute of 10 or 7 is eligible while 12 is
            // not.
            return true;
        }
        
        return false;
    }

    /**
     * Sets the floor based on the value of a string.<br>
     * This is essentially a stub to be implemented by derived classes for typed ranges...
     * 
     * @param   inValue     the new floor value as a string.
     */
    public void setFloorAsString(String inValue) {

    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        // The members of this copy are replaced only when they are a single Range, which is then
        // cloned through its own clone(). Any other member holder is left as super.clone() set it.
        UnaryRange base = (UnaryRange) super.clone();
        if(getMembers() instanceof Range) {
            Range memberToClone = (Range) getMembers();
            Range clonedMember = (Range) memberToClone.clone();
            base.setMembers(clonedMember);
        }

        return base;
    }

    /**
     * Sets the floor based on the value of an object.<br>
     * This is essentially a helper method to support both string and floating
     * point Java Beans.
     * 
     * @param   inFloor     the new floor value.
     */
    public void setFloorAsDouble(final T inFloor) {

       // The value is passed straight to setFloor with no conversion, so any T is accepted here,
       // not just a floating point value.
       setFloor(inFloor);
    }

    /**
     * Returns the immediate members of this range which match the value passed in as an argument.
     * 
     * @param   attributeValue      the value to be matched.
     * 
     * @return  the immediate members of this range which match the value passed in as an argument.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Range findMembers(final Object attributeValue) throws AggregationException {

        // Bail early
        if(getMembers() == null) return null;

        // This is the only type of match that this range can currently handle...
        if(!(attributeValue instanceof String)) {
            // Only a String can be matched. Any other type is logged and raised as an
            // AggregationException rather than skipped.
            StringBuilder err = new StringBuilder("Cannot process DN nodes of type '");
            err.append(attributeValue.getClass().getName());
            String errStr = err.toString();
            log.log(Level.SEVERE, errStr);
            throw new AggregationException(errStr);
        }
        String whomString = (String) attributeValue;

        // The result is a new DynamicRange that carries this range's name, description, getter and
        // subject. Its subject class is set to "[none]", and the blueprint is copied only when one
        // is set.
        DynamicRange answer = new DynamicRange();

        answer.setAggregationName(getAggregationName());
        Range srcBlueprint = getBlueprint();
        answer.setBlueprint((srcBlueprint == null) ? null : srcBlueprint.shallowCopy());
        answer.setDescription(getDescription());
        answer.setGetter(getGetter());
        answer.setMembers(new ArrayList());
        answer.setSubject(getSubject());
        answer.setSubjectClass("[none]");
        // The raw value is compiled as a regular expression. A String member must equal the raw
        // value exactly, while a Range member is tested against the compiled pattern.
        Pattern pattern = Pattern.compile(whomString);

        // Members that are neither a String nor a Range are passed over. Matching ranges are added
        // as deep copies, not as the members themselves.
        Iterator memberIter = getMembers().iterator();
        while(memberIter.hasNext()) {
            Object currentMember = memberIter.next();
            if(currentMember instanceof String) {
                if(currentMember.equals(attributeValue)) {
                    answer.add(currentMember);
                }
            } else if(currentMember instanceof Range) {
                Range currMemberRange = (Range) currentMember;
                if(currMemberRange.matches(pattern)) {
                    answer.add(currMemberRange.deepCopy());
                }
            }
        }

        // All done.
        return answer;
    }

    /**
     * Returns a sub-range containing the node matching the fully qualified {@link DN} of some node below
     * the current one.
     * 
     * @param   dn      some DN to match.
     * 
     * @return  the node containing the matching range, or <tt>null</tt> if no match could be found.
     * 
     * @throws  AggregationException    if the range encodes a node number which cannot be matched here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Range findDN(final DN dn) throws AggregationException {

        // The subject class decides whether the top DN node belongs to this range. A null or empty
        // value stops the search with an exception.
        String subjectClass = getSubjectClass();

        // If this is not set, I cannot match anything of interest. It is thus a serious error.
        if(subjectClass == null || subjectClass.length() == 0) {
            StringBuilder err = new StringBuilder("subject class is not set, cannot process DN '");
            err.append(dn);
            err.append("'");
            String errStr = err.toString();
            log.log(Level.SEVERE, errStr);
            throw new AggregationException(errStr);
        }

        // If the top DN node does not match what we expect to see, bail early. If we are looking for a rel spec
        // instead, propagate downwards and try to find a matching compo...
        DNNode<String, String> topNode = dn.peek();
        // When the top node names this subject class, its right-hand side selects the members. If
        // there is no match, the DN is returned untouched.
        if(subjectClass.equals(topNode.LHS)) {
            Range foundMembers = findMembers(topNode.RHS);
            if(foundMembers == null) return null;
            foundMembers.setDnNode(topNode);

            StringBuilder logMsg = new StringBuilder("DN is ");
            logMsg.append(dn.toString());
            logMsg.append(", about to remove top element");
            String logStr = logMsg.toString();
            log.log(Level.WARNING, logStr);
            // The top node is consumed here, so nested ranges see the next node of the DN.
            dn.poll();
            logMsg = new StringBuilder("DN is now ");
            logMsg.append(dn.toString());
            logStr = logMsg.toString();
            log.log(Level.WARNING, logStr);

            // If we are done, bail immediately
            if(dn.peek() == null) return foundMembers;
            Range nextFound = foundMembers.findDN(dn);
            if(nextFound == null) return null;
            // The node found deepest is stamped with this level's top node.
            nextFound.setDnNode(topNode);
            return nextFound;
        }

        // Specialized case where the found compo is a Group...
        else if(getMembers() instanceof Group) {
            // A Group member receives the whole DN without anything being consumed.
            Group memberGroup = (Group) getMembers();
            Range nextFound = memberGroup.findDN(dn);
            if(nextFound != null) nextFound.setDnNode(topNode);
            return nextFound;
        }

        // Otherwise the member ranges are tried in list order, each with its own clone of the DN.
        // The first non-null result wins.
        Iterator memberIter = iterator();
        while(memberIter.hasNext()) {
            Object currMember = memberIter.next();
            if(currMember instanceof Range) {
                Range possibleRange = (Range) currMember;
                Range nextFound = possibleRange.findDN((DN) dn.clone());
                if(nextFound != null) {
                    nextFound.setDnNode(topNode);
                    return nextFound;
                }
            }
        }

        // If we have finally reached here, nothing was found...
        return null;
    }

    /**
     * Returns a deep copy of this range, that is, a copy of this node and all its members, except for the
     * {@link MonkObject} instances which are still copied via reference only.
     * 
     * @return  a deep copy of this range and all the ranges under it.
     * 
     * @throws   AggregationException    if cloning a range element failed.
     */
    @Override
    public Range deepCopy() throws AggregationException {

        // The copy is always a plain UnaryRange, even when this object is a subclass. The floor
        // and the other properties are shared by reference, except for the blueprint.
        UnaryRange copy = new UnaryRange();

        copy.setAggregationName(this.getAggregationName());
        copy.setAggregationType(this.getAggregationType());
        Range srcBlueprint = getBlueprint();
        copy.setBlueprint((srcBlueprint == null) ? null : srcBlueprint.shallowCopy());
        copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
        copy.setDescription(this.getDescription());
        copy.setDnNode(this.getDnNode());
        copy.setFloor(this.getFloor());
        copy.setGetter(this.getGetter());
        copy.setInquiryMethod(this.getInquiryMethod());
        copy.setPassivator(this.getPassivator());
        copy.setPersistenceHandle(this.getPersistenceHandle());
        copy.setSerializable(this.isSerializable());
        copy.setSubject(this.getSubject());
        copy.setSubjectClass(this.getSubjectClass());
        copy.setContext(this.getContext());
        copy.setRangeSurgeon(this.getRangeSurgeon());

        // Now do members. If we have none, check done.
        List srcMembers = this.getMembers();
        // A range without members gives a copy without members, not an empty list.
        if(srcMembers == null) {
            copy.setMembers(null);
            return copy;
        }

        // Copy member list first
        Class srcMembersClass = srcMembers.getClass();
        // The member list of the copy comes from shallowCopy, which is given the runtime class of
        // the source list.
        List copyList = shallowCopy(srcMembersClass, srcMembers);

        // Now just copy all members first
        Iterator memberIter = srcMembers.iterator();
        while(memberIter.hasNext()) {
            Object currSrcMember = memberIter.next();
            // Only Range members are deep-copied into the list here. Each copy is then given this
            // range's context.
            if(currSrcMember instanceof Range) {
                Range srcRange = (Range) currSrcMember;
                Range copyRange = srcRange.deepCopy();
                copyRange.setContext(this.getContext());
                copyList.add(copyRange);
            }
        }
        copy.setMembers(copyList);

        // All done
        return copy;
    }

    /**
     * Equality depends only on the floor. Two UnaryRanges whose floors are both null are equal,
     * whatever their members or names.
     */
    @Override
    public boolean equals(final Object inRHS) {
        if(inRHS == null) {
            return false;
        }
        
        if(inRHS instanceof UnaryRange) {
            UnaryRange lhs = this;
            UnaryRange rhs = (UnaryRange) inRHS;
            
            Comparable lhsFloor = lhs.getFloor();
            Comparable rhsFloor = rhs.getFloor();
            if(lhsFloor == null && rhsFloor == null) {
                return true;
            }
            
            if(lhsFloor != null && rhsFloor == null) {
                return false;
            }
            
            if(lhsFloor == null && rhsFloor != null) {
                return false;
            }
            
            return lhsFloor.equals(rhsFloor);                
        }
        
        return false;
    }
}   // End of class UnaryRange
