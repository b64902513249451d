package org.dralevik.miles;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An aggregator of number ranges, each equal in size, starting at a given lower endpoint
 * of the Double domain. An aggregation is the primary structural node among <i>miles</i> aggregation
 * nodes. In data structure terms, <i>miles</i> aggregation nodes are seen as a higher abstraction
 * level of the more primitive node type --- <i>miles</i> range objects, the structural leaf nodes
 * of <i>miles</i>.
 * 
 */
public class EquidistantDoubleAggregation extends Aggregation {
    
    // -------- instance members --------
    
    /**
     * The number of subordinate ranges comprising this aggregation.
     */
    private Integer numberRanges = null;
    
    /**
     * The lower endpoint the lowest number range in this aggregation.
     */
    private Double first = null;
    
    /**
     * The size of each subordinate range in this aggregation.
     */
    private Double increment = null;

    // -------- constructors --------
    // * default *

    // -------- accessors/mutators --------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLeafNode() {
        // getMembers() returns a List, so this is true only when that list object is itself a
        // Range.
        if (this.getMembers() != null
            && this.getMembers() instanceof Range) {
            return true;
        } else {
            // handles/signalizing null values,
            //   or members of non-Range types (presumed to
            //   not be leaf nodes)
            return false;
        }
    }

    /**
     * @return {@code Integer} number of ranges in this aggregation
     */
    public Integer getNumberRanges() {
        return this.numberRanges;
    }

    /**
     * Set the number of ranges in this aggregation.
     * 
     * @param aNumberRanges the number of ranges in this aggregation
     */
    public void setNumberRanges(Integer aNumberRanges) {
        this.numberRanges = aNumberRanges;
    }

    /**
     * @return inclusive lower endpoint that represents the minimum value in the
     * first range
     */
    public Double getFirst() {
        return this.first;
    }

    /**
     * Set the lower endpoint of the bottom-most member range in this aggregation.
     * 
     * @param aFirst the lower endpoint of the lower range in this aggregation,
     * Double-encoded; can be any valid {@code Double} number
     */
    public void setFirst(Double aFirst) {
        this.first = aFirst;
    }

    /**
     * @return the size of each range in this aggregation
     */
    public Double getIncrement() {
        return this.increment;
    }

    /**
     * Set the increment size of each range in this aggregation.
     * 
     * @param aIncrement the increment size of each range in this
     * aggregation
     */
    public void setIncrement(Double aIncrement) {
        this.increment = aIncrement;
    }

    /**
     * Set the blueprint for members contained by this aggregation, and generate
     * a new list of {@code UnaryRange} members, one per range, starting at the
     * first floor and spaced by the increment, each holding a clone of the blueprint.
     * 
     * @param inBlueprint the blueprint for members contained by this aggregation
     */
    @Override
    public void setBlueprint(Range inBlueprint) {
        super.setBlueprint(inBlueprint);
        // create the member List
        List members = new CopyOnWriteArrayList();

        // Unboxing here means first and increment must both be set before the blueprint,
        // or a NullPointerException is thrown.
        double currFloor = this.getFirst();
        double increment = this.getIncrement();
        // numberRanges must be set too. A zero or negative count yields an empty list. Floors run
        // first, first + increment, first + 2 * increment, and so on; first 10.0, increment 2.5
        // and three ranges give 10.0, 12.5 and 15.0.
        for (int idx = 0; idx < this.getNumberRanges().intValue(); idx++) {
            // create and add new range object
            UnaryRange newMember = new UnaryRange();
            newMember.setSubject(this.getSubject());
            newMember.setSubjectClass(this.getSubjectClass());
            newMember.setGetter(this.getGetter());
            // Each member gets only a floor, with no ceiling. Floors come from repeated addition,
            // so rounding error builds up: first 0.0 and increment 0.1 give a fourth floor of
            // 0.30000000000000004, not 0.3.
            newMember.setFloor(new Double(currFloor));
            // alleviate unneeded references
            newMember.setDescription(null);
            // each member gets its own clone of the blueprint
            newMember.setMembers((Range) inBlueprint.clone());

            // compute next floor
            currFloor += increment;

            // place new range in member List
            members.add(newMember);
        }

        super.setMembers(members);
    }

    // -------- operations --------
    // * public *
    
    /**
     * Create a deep copy of this {@code Aggregation} instance: its properties are copied,
     * its blueprint is shallow-copied, and each range member is deep-copied and given the
     * copy as its context. Members that are not ranges are not copied.
     * 
     * @return {@code Range} a copy of this aggregation; placement of the copy within the
     * overall {@code Aggregation} hierarchy is left to calling code.
     * @throws AggregationException if a member does not properly support the duplication
     * contract
     */
    public Range deepCopy() throws AggregationException {

        // create an empty instance
        EquidistantDoubleAggregation copy = new EquidistantDoubleAggregation();

        copy.setAggregationName(this.getAggregationName());
        copy.setAggregationType(this.getAggregationType());
        copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
        copy.setDescription(this.getDescription());
        copy.setDnNode(this.getDnNode());
	copy.setFirst(this.getFirst());
        copy.setGetter(this.getGetter());
        copy.setIncrement(this.getIncrement());
        copy.setInquiryMethod(this.getInquiryMethod());
        copy.setNumberRanges(this.getNumberRanges());
        // The blueprint goes in once first, increment and numberRanges are set.
        Range srcBlueprint = this.getBlueprint();
        copy.setBlueprint((srcBlueprint == null) ?
                            null :
                                srcBlueprint.shallowCopy());
        copy.setPassivator(this.getPassivator());
        copy.setPersistenceHandle(this.getPersistenceHandle());
        copy.setSerializable(this.isSerializable());
        copy.setSubject(this.getSubject());
        copy.setSubjectClass(this.getSubjectClass());

        // The copy keeps the source's parent as its context. Placing it elsewhere in the hierarchy
        // is up to the caller.
        copy.setContext(this.getContext());
        copy.setRangeSurgeon(this.getRangeSurgeon());
        // copy members ...
        List srcMembers = this.getMembers();
        if (srcMembers != null) {
            Class srcMembersClass = srcMembers.getClass();
            // create the "container" for copies of the original associated ranges
            List copyList = shallowCopy(srcMembersClass,srcMembers);
            Iterator memberIter = srcMembers.iterator();
            while (memberIter.hasNext()) {
                Object currSrcMember = memberIter.next();
                // if the subordinate is a range object, then make a copy and
                //   associate to this *new* data structure
                if (currSrcMember instanceof Range) {
                    // Only Range members are carried over; any other element is left out of the
                    // copy's list.
                    Range srcRange = (Range) currSrcMember;
                    // 'raw' copy
                    Range copyRange = srcRange.deepCopy();
                    // set the context to the current aggregator
                    copyRange.setContext(copy); // navigation property
                    // append copied range to its collection
                    copyList.add(copyRange);
                }

            }
            // final action before concluding method :: set the collection of copied "members"
            copy.setMembers(copyList);
        } else {
            copy.setMembers(null);
        }
        return copy; // outta here

    }
    
    /**
     * Overrides parent implementation; enforces stricter constraints with respect to
     * which members can be considered "equal."
     * 
     * @param inRHS the right hand side to the comparison
     * @return {@code boolean} has the value true if the right-hand-side is an
     * {@code EquidistantDoubleAggregation} whose increment, first and number of ranges equal this one's
     * (both being null also counts as equal).
     */
    public boolean equals(Object inRHS) {
        if (inRHS == null) {
            // according to the spec, not a match
            return false;
        }

        if (inRHS instanceof EquidistantDoubleAggregation) {
            EquidistantDoubleAggregation rhs = (EquidistantDoubleAggregation) inRHS;

            // attributes; guard against nulls
            Double lhsIncrement = this.getIncrement();
            Double rhsIncrement = rhs.getIncrement();
            // The first floor and the number of ranges must match as well.
            if (!java.util.Objects.equals(this.getFirst(), rhs.getFirst())
                || !java.util.Objects.equals(this.getNumberRanges(), rhs.getNumberRanges())) {
                return false;
            }
            // Members are not compared.
            if (lhsIncrement == null
                && rhsIncrement == null) {
                return true;
            } else if (lhsIncrement != null
                       && rhsIncrement == null) {
                return false;
            } else if (lhsIncrement != null
                       && rhsIncrement != null) {
                // Double.equals compares bit patterns, so NaN equals NaN, while 0.0 and -0.0 are
                // unequal.
                return lhsIncrement.equals(rhsIncrement);
            } else if (lhsIncrement == null
                       && rhsIncrement != null) {
                return false;
            }

            // guard against any premature "returns"
            //   place conditional checks for any
            //   assumptions about "equality" at the
            //   very bottom, as the final operation
            return true;
        } else {
            return false;
        }
    }
}
