/*
 * Keeps, for each primary key, a Long count of how many added objects had that key, stored in the
 * groups map. add turns each candidate into a PrimaryKey built from the primary key columns, or
 * takes it as given, and then increments that key's entry. deepCopy builds an independent Counter
 * by cloning the keys and member Ranges. merge starts from that copy and adds in another Counter's
 * counts, while divide scales the counts in place. clone instead gives a copy whose counts map is
 * new and empty.
 */
package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Counter extends Group
{
private static final Logger log = Logger.getLogger("org.dralevik.miles");
             public Counter() { super(); }
             /**
              * Ignores the DN string and returns this Counter itself, which fits isLeafNode
              * reporting a leaf.
              */
             public Range findMembers(Object dnString) throws AggregationException { return this; }
             public boolean isLeafNode() { return true; }
             public boolean add(Object inCandidate) {
               PrimaryKey candidatePK = null;
               if (inCandidate instanceof PrimaryKey)
                 candidatePK = (PrimaryKey)inCandidate;
               else {
                 try {
                      // The key is built from the candidate's values for getPrimaryKeyColumns().
                      // If that fails, the error is logged and add returns false without touching
                      // any count.
                      candidatePK = new PrimaryKey(inCandidate, getPrimaryKeyColumns());
                     }
                 catch (AggregationException ex) {
                   String err = "AggregationException when adding object to Group";
                   log.log(Level.SEVERE, err, ex);
                   return false;
                 }
               }
               Object rangeObj = getGroups().get(candidatePK);
               Long countForCandidate = (Long) rangeObj; 
               // A key seen for the first time starts at zero. The put below stores 0 and is
               // overwritten at once, so a first add of key K leaves K mapped to 1.
               if (countForCandidate == null) {
                 countForCandidate = new Long(0);
                 getGroups().put(candidatePK, countForCandidate);
               }
               // Long is immutable, so a new Long is stored on every add; a count of 2 becomes a
               // new Long(3).
               countForCandidate = new Long(countForCandidate.longValue() + 1);
               getGroups().put(candidatePK, countForCandidate);
               return true;
             }
    public Object clone() {
           Object base = super.clone();
           Counter clonedCounter = (Counter) base;
           // A fresh map, so the clone neither shares nor inherits this Counter's counts.
           clonedCounter.setGroups(new HashMap());
           return clonedCounter;
    }
    public Range deepCopy() throws AggregationException { 
           Counter copy = new Counter();
           copy.setAggregationName(getAggregationName());
           copy.setAggregationType(getAggregationType());
           Range srcBlueprint = getBlueprint();
           // The blueprint is copied only shallowly, unlike the members below.
           copy.setBlueprint(null == srcBlueprint ? null : srcBlueprint.shallowCopy());
           copy.setDeclaredNodeStructure(getDeclaredNodeStructure());
           copy.setDescription(getDescription());
           copy.setDnNode(getDnNode());
           copy.setGetter(getGetter());
           copy.setInquiryMethod(getInquiryMethod());
           copy.setPassivator(getPassivator());
           copy.setPersistenceHandle(getPersistenceHandle());
           copy.setSerializable(isSerializable());
           copy.setSubject(getSubject());
           copy.setSubjectClass(getSubjectClass());
           copy.setContext(getContext());
           copy.setRangeSurgeon(getRangeSurgeon());
           List srcMembers = getMembers();
           if (null == srcMembers)
             copy.setMembers((List)null);
                else {
                  Class srcMembersClass = srcMembers.getClass();
                  // The list keeps the source list's class, and each Range member is deep-copied
                  // into it; this loop adds no other members.
                  List copyList = shallowCopy(srcMembersClass, srcMembers);
                  Iterator memberIter = srcMembers.iterator();
                  while (memberIter.hasNext()) {
                    Object currSrcMember = memberIter.next();
                    if (currSrcMember instanceof Range) {
                        Range    srcRange = (Range) currSrcMember;
                        Range   copyRange = srcRange.deepCopy();
                        // Each copied member's context points at the new Counter, not at this one.
                        copyRange.setContext(copy);
                        copyList.add(copyRange);
                    }
                  }
                  copy.setMembers(copyList);
                }
           Collection srcPKColumns = getPrimaryKeyColumns();
           if (null == srcPKColumns)
             copy.setPrimaryKeyColumns((Collection)null);
                else {
                  // The column names go into a fresh ArrayList, so the copy's column list can
                  // change independently of this one.
                  Collection copyPKColumns = new ArrayList(srcPKColumns.size());
                  Iterator    srcPKIter    = srcPKColumns.iterator();
                  while (srcPKIter.hasNext()) {
                    String      srcPK      = (String) srcPKIter.next();
                    copyPKColumns.add(srcPK);
                  }
                  copy.setPrimaryKeyColumns(copyPKColumns);
                }
           Map srcGroups = getGroups();
           if (null == srcGroups)
             copy.setGroups((Map) null);
                else {
                  Map copyGroups = new HashMap(srcGroups.size());
                  Iterator pkIter = srcGroups.keySet().iterator();
                  while (pkIter.hasNext()) {
                    PrimaryKey  srcPK = (PrimaryKey) pkIter.next();
                    // Cloned keys keep the copy's map apart from any change to this Counter's key
                    // objects.
                    PrimaryKey copyPK = (PrimaryKey) srcPK.clone();
                    // Each count is an immutable Long, so the copy holds the same value.
                    copyGroups.put(copyPK, srcGroups.get(srcPK));
                  }
                  copy.setGroups(copyGroups);
                }
           return copy;
           }
    /**
     * A copy of this Counter whose count for each key is the sum of both sides' counts.
     */
    public Range merge(Range otherRange) throws AggregationException {
           // Working on a deep copy leaves this Counter unchanged, and otherRange must be a
           // Counter. For example, {A:2} merged with {A:3, B:1} gives {A:5, B:1}, and keys found
           // only on this side keep their count.
           Counter merged = (Counter) deepCopy();
           Iterator otherIter = ((Counter) otherRange).getGroups().entrySet().iterator();
           while (otherIter.hasNext()) {
             Map.Entry otherEntry = (Map.Entry) otherIter.next();
             Long mine = (Long) merged.getGroups().get(otherEntry.getKey());
             long theirs = ((Long) otherEntry.getValue()).longValue();
             merged.getGroups().put(otherEntry.getKey(), new Long(null == mine ? theirs : mine.longValue() + theirs));
           }
           return merged;
           }
    /**
     * Divides each count by a whole number in place; integer division truncates.
     */
    public void divide(int divisor) {
           Iterator entryIter = getGroups().entrySet().iterator();
           while (entryIter.hasNext()) {
             Map.Entry entry = (Map.Entry) entryIter.next();
             // Each value is replaced through its entry, so no keys are added or removed, and 7
             // divided by 2 becomes 3. A divisor of zero throws ArithmeticException as soon as the
             // map has an entry.
             entry.setValue(new Long(((Long) entry.getValue()).longValue() / divisor));
           }
           }
    /**
     * Equality is identity only, so two Counters holding the same counts are not equal.
     */
    public boolean equals(Object inRHS) { return this == inRHS; }
}
