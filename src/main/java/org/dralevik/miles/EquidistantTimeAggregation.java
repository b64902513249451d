package org.dralevik.miles;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An aggregator of periods of time collected in range objects. An aggregation
 * is the primary structural node among <i>miles</i> aggregation nodes. In
 * data structure terms, <i>miles</i> aggregation nodes are seen as a higher
 * abstraction level of the more primitive node type ---<i>miles</i> range
 * objects, which are the structural leaf nodes of <i>miles</i>.
 * 
 */
public class EquidistantTimeAggregation
    extends Aggregation {

    // -------- class members --------
    private static Logger log = Logger.getLogger("org.dralevik.miles");

    // -------- instance members --------

    /**
     * The "blueprint" of ranges contained in this aggregation. When a
     * blueprint is set, the member collection is immediately populated
     * with {@code BinaryRange} objects, each holding a clone of the blueprint.
     */
    protected Range blueprint = null;
    /**
     * The number of subordinate ranges comprising this aggregation.
     */
    private Integer numberRanges = null;
    /**
     * The lower endpoint of the first range, in milliseconds since the epoch.
     */
    private Long first = null;
    /**
     * The size of each subordinate range in this aggregation.
     */
    private Long increment = null;
    private Long incrementSizeInMillis = null;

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
     * @return {@code Long} the increment size in milliseconds
     */
    public Long getIncrementSizeInMillis() {
        return this.incrementSizeInMillis;
    }

    /**
     * @param incrementSizeInMillis the increment size in milliseconds
     */
    public void setIncrementSizeInMillis(Long incrementSizeInMillis) {
        this.incrementSizeInMillis = incrementSizeInMillis;
    }

    /**
     * @return the size of each range in this aggregation
     */
    public Long getIncrement() {
        return this.increment;
    }

    /**
     * @return the lower endpoint of the first range in this aggregation
     */
    public Long getFirst() {
        return this.first;
    }

    /**
     * Set the increment size of each range in this aggregation.
     *
     * @param aIncrement the increment size of each range in this
     * aggregation
     */
    public void setIncrement(Long aIncrement) {
        this.increment = aIncrement;
    }

    /**
     * @param first the lower endpoint of the first range in this aggregation
     */
    public void setFirst(Long first) {
        this.first = first;
    }

    /**
     * Set the lower endpoint of the first range from a timestamp string.
     *
     * @param tsStr timestamp in the form "MM/dd/yyyy hh:mm:ss a"
     * @throws IllegalArgumentException if the timestamp cannot be parsed
     */
    public void setFirstTimestampString(String tsStr) {
        // A new SimpleDateFormat is made per call because the class is not thread-safe. Parsing
        // uses the JVM's default time zone and locale, so the same string can give different
        // millisecond values on differently configured hosts.
        DateFormat df = new java.text.SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        Date d;

        try {
            // parse may stop before the end of the string, so text after a valid timestamp is
            // ignored. The format is lenient by default, so an out-of-range field such as month 13
            // rolls over instead of failing.
            d = df.parse(tsStr);
            Long l = Long.valueOf(d.getTime());
            this.setFirst(l);
        } catch (ParseException ex) {
            String fatal = new StringBuilder()
                    .append("fatal error, unable to parse 'first-timestamp-string' value '")
                    .append(tsStr).append("'").toString();
            log.log(Level.SEVERE, fatal, ex);
            // On failure first keeps its previous value, and the checked ParseException is
            // rethrown unchecked with the cause attached.
            throw new IllegalArgumentException(fatal, ex);
        }
    }

    /**
     * Set the blueprint for members contained by this aggregation.
     *
     * @param inBlueprint the blueprint for members contained by this
     * aggregation; usually a datatype of primitive range, but could be
     * a primitive aggregation as well (or the same); the blueprint is
     * assumed to be cloneable.
     * @throws IllegalStateException if the first floor or the increment is not set
     */
    @Override
    public void setBlueprint(Range inBlueprint) {
        // store the blueprint
        this.blueprint = inBlueprint;
        super.setBlueprint(inBlueprint);

        // The blueprint is already stored before these checks, so a call that throws still leaves
        // the new blueprint in place. first and increment must be set before the blueprint is.
        // numberRanges must be set too, or the loop fails on unboxing.
        Long currFloorObj = this.getFirst();
        if (currFloorObj == null) {
            String fatal = "Floor not set, cannot construct an EquidistantTimeAggregation";
            log.log(Level.SEVERE, fatal);
            throw new IllegalStateException(fatal);
        }
        Long incrementObj = this.getIncrement();
        if (incrementObj == null) {
            String fatal = "Increment size not set, cannot construct an EquidistantTimeAggregation";
            log.log(Level.SEVERE, fatal);
            throw new IllegalStateException(fatal);
        }

        long currFloor = currFloorObj.longValue();
        long increment = incrementObj.longValue();
        // Ceilings are inclusive: floor + increment - 1. With first 0 and increment 1000, three
        // ranges cover 0-999, 1000-1999 and 2000-2999, adjacent with no overlap and no millisecond
        // gap. Long addition wraps silently on overflow.
        long currCeil = currFloor + increment - 1L;

        // discard any previous members
        if (super.getMembers() != null) {
            super.setMembers(null);
        }
        // Old members are dropped and a fresh list is installed, so calling this again rebuilds
        // the ranges instead of appending to them.
        super.setMembers(new ArrayList());
        List members = super.getMembers();

        // iterate across the number of ranges specified ...
        for (int idx = 0; idx < getNumberRanges().intValue(); idx++) {
            // create and add new range object
            BinaryRange newMember = new BinaryRange();
            newMember.setSubject(this.getSubject());
            newMember.setSubjectClass(this.getSubjectClass());
            newMember.setGetter(this.getGetter());

            // set the range endpoints
            newMember.setFloor(new Long(currFloor));
            newMember.setCeiling(new Long(currCeil));
            newMember.setCeilingIsInclusive(true);
            try {
                newMember.setInquiryMethodName("getEarliestTime");
            } catch (NoSuchMethodException ex) {
                String fatal = "BinaryRange has no getEarliestTime method";
                log.log(Level.SEVERE, fatal, ex);
                throw new IllegalStateException(fatal, ex);
            }

            // each member gets its own clone of the blueprint
            Range rangeSubordinate = (Range) this.blueprint.clone();
            newMember.setMembers(rangeSubordinate);

            // compute next floor
            currFloor += increment;

            // compute next ceiling
            currCeil += increment;

            // place new range in member List
            members.add(newMember);
        }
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
    public Range deepCopy()
            throws AggregationException {

        // create an empty instance
        EquidistantTimeAggregation copy = new EquidistantTimeAggregation();

        copy.setAggregationName(this.getAggregationName());
        copy.setAggregationType(this.getAggregationType());
        copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
        copy.setDescription(this.getDescription());
        copy.setDnNode(this.getDnNode());
        copy.setFirst(this.getFirst());
        copy.setGetter(this.getGetter());
        copy.setIncrement(this.getIncrement());
        copy.setIncrementSizeInMillis(this.getIncrementSizeInMillis());
        copy.setInquiryMethod(this.getInquiryMethod());
        copy.setNumberRanges(this.getNumberRanges());
        // The blueprint goes in once first, increment and numberRanges are set.
        Range srcBlueprint = this.getBlueprint();
        copy.setBlueprint((srcBlueprint == null)
                ? null
                : srcBlueprint.shallowCopy());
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
            List copyList = shallowCopy(srcMembersClass, srcMembers);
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
     * {@code EquidistantTimeAggregation} whose increment, first and number of ranges equal this one's
     * (both being null also counts as equal).
     */
    public boolean equals(Object inRHS) {
        if (inRHS == null) {
            // according to the spec, not a match
            return false;
        }

        if (inRHS instanceof EquidistantTimeAggregation) {
            EquidistantTimeAggregation rhs = (EquidistantTimeAggregation) inRHS;

            // attributes
            Long lhsIncrement = this.getIncrement();
            Long rhsIncrement = rhs.getIncrement();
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
                // Long.equals compares values. Using == on Long objects would compare references,
                // which differ for most values outside the small boxed cache.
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
