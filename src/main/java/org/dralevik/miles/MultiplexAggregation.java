package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Aggregation that passes each added object to every member range and has no subject class of its
 * own.
 */
public class MultiplexAggregation extends Aggregation {
  private static final Logger log = Logger.getLogger("org.dralevik.miles");

  /**
   * @return false; a MultiplexAggregation is never a leaf node
   */
  public boolean isLeafNode() {
    return false;
  } // end isLeafNode

  public String getSubjectClass() {
    // This placeholder stands in for a class name. findMembers copies it onto the result.
    return "[none]";
  } // end default getSubjectClass

  /**
   * Searches all member ranges for subject class names that match the regular expression
   * attributeValue and returns a new MultiplexAggregation holding deep copies of all matching ranges.
   * @param attributeValue - a String regular expression for class names
   * @return a MultiplexAggregation with the matching ranges, null if there are no members
   */
  public Range findMembers(Object attributeValue) throws AggregationException {
    // Sanity checks follow
    if (attributeValue == null) {
      String err = "Unable to findMember(null)";

      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    } // end if attributeValue is null

    // The members check runs before the type check, so with no members even a non-String argument
    // returns null without error.
    if (this.getMembers() == null) {
      return null;
    } // end if we have no members

    if (!(attributeValue instanceof java.lang.String)) {
      String err = "MultiplexAggregation.findMember only accepts String " +
        "arguments, but you passed it a '"
               + attributeValue.getClass().getName() + "'";

      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    } // end if attributeValue wasn't a String

    // Actual method behavior follows
    String attributeValueString = (String) attributeValue;

    // Create the MultiplexAggregation
    MultiplexAggregation answer = new MultiplexAggregation();

    // Set BasicAggregation details
    answer.setAggregationName(this.getAggregationName());
    answer.setDescription(this.getDescription());
    answer.setGetter(this.getGetter());
    answer.setSubject(this.getSubject());
    answer.setSubjectClass(this.getSubjectClass());

    answer.setMembers(new ArrayList());

    // Add all the matching subranges
    Pattern pkPattern = Pattern.compile(attributeValueString);
    Iterator memberIter = this.getMembers().iterator();

    // Deep-copy every member range whose subject class matches the pattern
    while (memberIter.hasNext()) {
      Object currMember = memberIter.next();

      // Couldn't be a MemberRange because that wouldn't have a subject class
      if (currMember instanceof org.dralevik.miles.Range) {
        Range currMemberRange = (Range) currMember;
        String currMemberSubjectClass = currMemberRange.getSubjectClass();

        Matcher matcher = pkPattern.matcher(currMemberSubjectClass);

        if (matcher.matches()) {
          // Matches are deep-copied, so changes to the result do not reach this aggregation's
          // members.
          answer.members.add(currMemberRange.deepCopy());
        } // end if currMemberSubjectClass matched the pattern
      } // end if
    } // end while

    // Return the member
    return answer;
  } // end findMembers

  /**
   * Passes inNewMember to all subranges
   * @param inNewMember - the new child to test subranges for
   * @return true if any subrange accepted inNewMember
   */
  public boolean add(Object inNewMember) {
    boolean answer = false;

    Iterator rangeIter = this.iterator();

    while (rangeIter.hasNext()) {
      Range currSubordinate = (Range) rangeIter.next();

      // Context is set before each add. Every subordinate receives the object, even after an
      // earlier one accepted it.
      currSubordinate.setContext(this);

      if (currSubordinate.add(inNewMember)) {
        answer = true;
      } // end if
    } // end while

    return answer;
  } // end add

  /**
   * Creates a duplicate instance of itself
   * @return a duplicate MultiplexAggregation
   * @see Range#deepCopy
   */
  public Range deepCopy() throws AggregationException {
    MultiplexAggregation copy = new MultiplexAggregation();

    copy.setAggregationName(this.getAggregationName());
    copy.setAggregationType(this.getAggregationType());

    Range srcBlueprint = this.getBlueprint();
    // Only the blueprint is copied shallowly. Member ranges below are deep-copied.
    copy.setBlueprint((srcBlueprint == null) ? null : srcBlueprint.shallowCopy());
    copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
    copy.setDescription(this.getDescription());
    copy.setDnNode(this.getDnNode());
    copy.setGetter(this.getGetter());
    copy.setInquiryMethod(this.getInquiryMethod());
    copy.setPassivator(this.getPassivator());
    copy.setPersistenceHandle(this.getPersistenceHandle());
    copy.setSerializable(this.isSerializable());
    copy.setSubject(this.getSubject());
    copy.setSubjectClass(this.getSubjectClass());
    copy.setContext(this.getContext());
    copy.setRangeSurgeon(this.getRangeSurgeon());

    List<Range> srcMembers = this.getMembers();

    if (srcMembers == null) {
      copy.setMembers(null);

      return copy;
    } else {
      Class srcMembersClass = srcMembers.getClass();
      List copyList = shallowCopy(srcMembersClass, srcMembers);

      for (Iterator memberIter = srcMembers.iterator(); memberIter.hasNext(); ) {
        Object currSrcMember = memberIter.next();

        // This loop adds only Range members to copyList.
        if (currSrcMember instanceof org.dralevik.miles.Range) {
          Range srcRange = (Range) currSrcMember;
          Range copyRange = srcRange.deepCopy();

          // Reset the context to the new copy
          copyRange.setContext(copy);
          copyList.add(copyRange);
        } // end if
      } // end for

      copy.setMembers(copyList);
    } // end if...else

    return copy;
  } // end deepCopy

  /**
   * MultiplexAggregations are never equal.
   * @param inRHS - we don't care about this
   * @return false no matter what
   */
  public boolean equals(Object inRHS) {
    // Because this is always false, even x.equals(x) is false. Equality-based lookups such as
    // List.contains or List.remove therefore never find an instance.
    return false;
  } // end equals
} // end class MultiplexAggregation
