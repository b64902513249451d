package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 *  A Range node described by a single `exactValue'.  Logical members of the 
 *  node are those elements in the subtree of this node which fall into 
 *  the instance's `exactValue'.
 * 
 */
public class SingleValueRange<T extends Comparable> extends Range
{
  private static Logger log = Logger.getLogger("org.dralevik.miles");

  /**
   * Null means no value is set; isEligible then rejects every candidate, and equals treats two
   * null-valued nodes as equal.
   */
  private T exactValue = null;
  

  public SingleValueRange()
  {
    super();
  }
  
  /** 
   *  If this node is a tree leaf node this routine returns true, otherwise
   *  it returns false.
   * 
   *  @return  true if the node is a tree leaf node, false if it isn't
   *
   */
  public boolean isLeafNode()
  {
    // getMembers returns a List, so any non-null members pass this test; the node is a leaf only
    // when its members are null.
    if (getMembers() != null && getMembers() instanceof List)
      return false;
    return true;
  }

  /**
   * @return the exactValue
   */
  public T getExactValue()
  {
    return exactValue;
  }

  /**
   * @param aExactValue 
   */
  public void setExactValue(T aExactValue)
  {
    exactValue = aExactValue;
  }

    
    /**
     *  Determines whether the passed-in candidate object is one of the 
     *  valid objects described by this node.
     * 
     *  @param inCandidate 
     *  @return  true if the candidate is valid, false if it isn't.
     *
     */
  public boolean isEligible(Object inCandidate)
  {
    // Null candidates are rejected before any attribute lookup.
    if (inCandidate == null)
      return false;
    T aoi = null;
    // The cast to T is unchecked, so no type test happens here and equals below decides. A
    // candidate whose attribute of interest cannot be read counts as not eligible; the exception
    // does not propagate.
    try
    { aoi = (T)getAttributeOfInterest(inCandidate);}
    catch (AggregationException ex)
    {
      return false;
    }
    // a node without an exact value accepts no candidate
    T value = getExactValue();
    if (value == null)
      return false;
    // The match uses the exact value's equals, so the attribute must be of the same type; an
    // Integer 5 does not equal a Long 5.
    return value.equals(aoi);
  }

  /**
   *  This routine will find elements of the 'attribute of
   *  interest' for this instance's members, and determine whether the
   *  affinity of any of the members is the passed-in object,
   *  <code>attributeValue</code>.
   *
   *  @param  <code>attributeValue</code> is the Object whose affinity is
   *          being tested for one of the members' inclusion in an 
   *          Aggregation.
   *
   *  @return  <var>Collection&lt;Range&gt;</var> --  There is no guarantee
   *           of the Class of the Collection, but that is the Parent
   *           type.  The members of the Collection are of type Range.
   *           Even though the answer may have a Collection of Collection
   *           of String (for instance, with the proper context over 
   *           the String objects), it can be guaranteed that the outermost
   *           aggregation is a Collection of Range.
   *
   *  @exception  AggregationException
   *
   */
  public Range findMembers(Object attributeValue)
  throws AggregationException
  {  	
    // Null members yield null, which findDN reads as no match at this node.
    if (getMembers() == null)
      return null;
    // Only String values are accepted. The value is compared literally with String members and
    // used as a regular expression for Range members.
    if (!(attributeValue instanceof String))
    {
      String err = new StringBuilder
        ("Cannot process DN nodes of type '").append
          (attributeValue.getClass().getName()).toString();
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    }
    String whomString = (String)attributeValue;
    SingleValueRange answer = new SingleValueRange();

    // The result is named after the exact value, not after this node's aggregation name, so the
    // exact value must be non-null here.
    answer.setAggregationName(getExactValue().toString());
    // I need a better way of simulating this in the base classes
    Range srcBlueprint = getBlueprint();
    // The blueprint is shallow-copied so the result does not hold this node's blueprint object;
    // null stays null.
    answer.setBlueprint(srcBlueprint == null 
                        ? null 
                        : srcBlueprint.shallowCopy());
    answer.setDescription(getDescription());
    answer.setGetter(getGetter());
    // The result starts empty and only matching members are added, so an input with no matches
    // gives an empty range, not null.
    answer.setMembers(new ArrayList());
    answer.setSubject(getSubject());
    // This placeholder is non-empty, so findDN on the result passes its subject-class check.
    answer.setSubjectClass("[none]");
    answer.setAggregationType(getAggregationType());
    // and this need to be declared up in Aggregation, except
    // Aggregation has no such getter method.
    // Attaching it to DeclaredNodes in the base class?
    answer.setDeclaredNodeStructure(getDeclaredNodeStructure());
    answer.setTransformerClass(getTransformerClass());
    // necessary!
    answer.setExactValue(getExactValue());
    
    // The pattern is compiled once, before the loop. An invalid expression throws
    // PatternSyntaxException here.
    Pattern pattern = Pattern.compile(whomString);
    Iterator memberIter = getMembers().iterator();
    while (memberIter.hasNext())
    {
      Object currentMember = memberIter.next();
      // String members need an exact equals match. Range members are matched against the pattern
      // and deep-copied, so the result shares no subtree with this node. Members of other types
      // are dropped.
      if (currentMember instanceof String)
      {
        if (currentMember.equals(attributeValue))
          answer.members.add(currentMember);
      }
      else if (currentMember instanceof Range)
      {
        Range currMemberRange = (Range)currentMember;
        if (currMemberRange.matches(pattern))
        	answer.members.add(currMemberRange.deepCopy());
      }
    }
    return answer; 
  }

  /** 
   *  This routine deregress a DN down the hierarchy, returning a collection
   *  of Range objects.
   * 
   *  @param  <code>dn</code> the Distinguished Name to be traversed.
   * 
   *  @return  collection of Range objects that is organized by the DN passed
   *           in.
   *
   */
  public Range findDN(DN dn)
  throws AggregationException
  {
    // The subject class is compared with the left-hand side of the top DN node, so it must be set.
    String subjectClass = getSubjectClass();
    if (subjectClass == null || subjectClass.length() == 0)
    {
      StringBuffer buff = new StringBuffer
        ("subject class is not set, cannot process DN '"
          ).append(dn).append("'");
      String err = buff.toString();
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    }
    // peek leaves the node on dn; it is removed only after this node matches.
    DNNode<String, String> topNode = dn.peek();
    if (subjectClass.equals(topNode.LHS))
    {
      Range foundMembers = findMembers(topNode.RHS);
      if (foundMembers == null)
        return null;
      
      // This node matched up with the top DN node, so remove that
      // node from dn; then, make a recursive call using the members
      // of foundMembers
      
      // first, use a routine from the superclass, then alter the 
      //   attribute of interest to point to the proper node that
      //   is within Members
      foundMembers.setDnNode(topNode);
      
      // so now I need a cloned DN with the top element removed.
      // the easiest way to clone a DN is to be sure I process
      // DN elements one node per recursion.  So, this means
      // that I'll be deleting nodes not only here, but up the way,
      // if you'll pardon my Tennese

      String logMsg = new StringBuilder
      ("DN is ").append(dn.toString()).append
        (", about to remove top element").toString();
      log.info(logMsg);
      // This removes the matched node from the caller's dn as well, because dn is not copied here.
      dn.poll();
      logMsg = new StringBuilder
      ("DN is now ").append(dn.toString()).toString();
      log.info(logMsg);
      
      // When no DN nodes remain, the selected members are the result.
      if (dn.peek() == null)
        return foundMembers; 
      // oops, now, really I have to go through each of the applicable
      //   members, pull out a Range, call findDN with the properly 
      //   chopped down set of `remaining nodes'
      Iterator foundMemberIter = foundMembers.iterator();
      while (foundMemberIter.hasNext())
      {
    	// Each subtree gets its own clone of the remaining DN, so nodes consumed by one subtree
    	// stay available to the next.
    	DN dnForSubtree = (DN)dn.clone();
  	    Object currFoundMember = foundMemberIter.next();
  	    if (currFoundMember instanceof Range)
  	    {
  	    	Range subtree = (Range)currFoundMember;
  	    	Range newSubtreeMembers = subtree.findDN(dnForSubtree);
  	    	// The subtree's members are replaced by what the remaining DN selects, and that may be
  	    	// null.
  	    	subtree.setMembers(newSubtreeMembers);
  	    }
      }
      return foundMembers;
    }
    else
    {
      // When members are a Group, the Group does the traversal and dn is passed on unchanged.
      if (getMembers() instanceof Group)
      {
        Group memberGroup = (Group)getMembers();
        return memberGroup.findDN(dn);
      }
      else
      {
        // recursive case, gather subordinate Range objects returned
        //   from `eligible' children (children that might have elements 
        //   that are in the correct branch of the DN traversal
        Aggregation answer = new Aggregation();
        
        answer.setAggregationName(getAggregationName());
        
        answer.setAggregationType(getAggregationType());
        Range srcBlueprint = getBlueprint();
        answer.setBlueprint(srcBlueprint == null 
                            ? null 
                            : srcBlueprint.shallowCopy());
        answer.setDeclaredNodeStructure(getDeclaredNodeStructure());
        answer.setDescription(getDescription());
        answer.setGetter(getGetter());
        answer.setInquiryMethod(getInquiryMethod());
        answer.setSubject(getSubject());
        answer.setSubjectClass("[none]");
        answer.setDnNode(topNode);
        
        answer.setMembers(new ArrayList());

        
        Iterator memberIter = iterator();
        while (memberIter.hasNext())
        {
          Object currMember = memberIter.next();
          if (currMember instanceof Range)
          {
            Range possibleRange = (Range)currMember;
            
            // Each child is searched with its own clone of dn.
            Range nextFound = possibleRange.findDN((DN) dn.clone());
            if (nextFound != null)
              answer.members.add(nextFound);
          }
        } 
        
        return answer;
      }
    }
  }

  /**
   * Blueprint is shallow-copied and members are copied recursively. Collaborators such as the
   * passivator, persistence handle, context and range surgeon are shared by reference.
   */
  public Range deepCopy()
  throws AggregationException
  {
    SingleValueRange copy = new SingleValueRange();
    copy.setAggregationName(getAggregationName());
    copy.setAggregationType(getAggregationType());
    Range srcBlueprint = getBlueprint();
    copy.setBlueprint(srcBlueprint == null 
                        ? null 
                        : srcBlueprint.shallowCopy());
    copy.setDeclaredNodeStructure(getDeclaredNodeStructure());
    copy.setDescription(getDescription());
    copy.setDnNode(getDnNode());
    copy.setExactValue(getExactValue());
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
    if (srcMembers == null)
    {
      copy.setMembers(null);
    }
    else
    {
      List destMembers = null;
      // A member list that is also a Range is deep-copied as a whole. Otherwise a new ArrayList is
      // built element by element.
      if (!(srcMembers instanceof Range))
      {
        destMembers = new ArrayList();
        Iterator memberIter = srcMembers.iterator();
        while (memberIter.hasNext())
        {
          Object currSrcMember = memberIter.next();
          if (currSrcMember instanceof Range)
          {
            Range srcRange = (Range)currSrcMember;
            Range copyRange = srcRange.deepCopy();
            // Each copied child points to the new copy as its context, not to this node.
            copyRange.setContext(copy);
            destMembers.add(copyRange);
          }
          else
          {
            // Non-Range members such as Strings are shared, not copied.
            destMembers.add(currSrcMember);
          }
        }
      }
      else
        destMembers = (List)(((Range)srcMembers).deepCopy());
      copy.setMembers(destMembers);
    }
    return copy;
  }

  /**
   * Only the exact values are compared; two nulls are equal. Members, names and other fields are
   * ignored, and objects that are not SingleValueRange are never equal.
   */
  public boolean equals(Object inRHS)
  {
    if (inRHS == null)
      return false;
    
    if (inRHS instanceof SingleValueRange)
    {
      SingleValueRange lhs = this;
      SingleValueRange rhs = (SingleValueRange)inRHS;

      Comparable lhsExactValue = lhs.getExactValue();
      Comparable rhsExactValue = rhs.getExactValue();
      if (lhsExactValue == null && rhsExactValue == null)
        return true;
      else if (lhsExactValue != null && rhsExactValue == null)
        return false;
      else if (lhsExactValue == null && rhsExactValue != null)
        return false;
      else 
      return lhsExactValue.equals(rhsExactValue);
    }
    else
      return false;
  }

  /**
   * This adds the source's exact value to the superclass copy when the source is a
   * SingleValueRange.
   */
  public <S extends Range> S emptyRangeCopy(Class<S> factory, S it)
  throws AggregationException
  {
    S answer = super.emptyRangeCopy(factory, it);
    if (it instanceof SingleValueRange)
    {
      ((SingleValueRange)answer).setExactValue(((SingleValueRange)it).getExactValue());
    }
    return answer;
  }

} //~ End SingleValueRange
