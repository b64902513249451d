package org.dralevik.miles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

// should extends SingleValueRange... should promote the "SingleValue"
// characteristic to just `Range'

/**
 *  A Range whose members are held in a copy-on-write list.
 *  
 */
public class StaticRange extends Range
{
  private final static Logger log = Logger.getLogger("org.dralevik.miles");

  public StaticRange()
  {
    super();
    // Members start as a CopyOnWriteArrayList, so iteration works on a snapshot and is not
    // disturbed by adds made during it.
    super.setMembers(new CopyOnWriteArrayList());
  }
  
  /** 
   *  Tells whether the members of this node are themselves a Range.
   * 
   *  @return  true if the members are a Range, false otherwise
   *
   */
  public boolean isLeafNode()
  {
    // This is true only when the members are non-null and are themselves a Range. That is the
    // opposite sense of SingleValueRange.isLeafNode.
    if (getMembers() != null && getMembers() instanceof Range)
      return true;
    return false;
  }

  /** 
   *  Clone a 'proper' StaticRange.  This means I go down tree, cloning
   *  nodes which are necessary.  Any 'collaborators' will just be 
   *  referenced.
   * 
   *  @return  StaticRange, the cloned object
   *
   */
  public Object clone()
  {
    StaticRange newRange = null;
    // Range members are cloned one by one below. The new list is always a CopyOnWriteArrayList,
    // whatever the source list type.
    newRange = (StaticRange)super.clone();
    
    // FIXME: should check the getMembers type and
    // and create a new one (copy-on-write or what have
    // you based on the type of members
    List newMembers = new CopyOnWriteArrayList();
    Iterator sourceMembersIter = getMembers().iterator();
    while (sourceMembersIter.hasNext())
    {
      Object sourceMember = sourceMembersIter.next();
      // Range members are cloned; other members are collaborators, carried by reference.
      if (sourceMember instanceof Range)
      {
        Range copy = (Range)((Range)sourceMember).clone();
        newMembers.add(copy);
      }
      else
      {
        newMembers.add(sourceMember);
      }
    }
    newRange.setMembers(newMembers);
    return newRange;
  }


    
    /**
     *  Determines whether any subordinate Range accepts the candidate.
     * 
     *  @param inCandidate
     *  @return  true if a subordinate is eligible, false otherwise
     *
     */
    public boolean isEligible(Object inCandidate)
    {
      // Every element is cast to Range, so any other member type throws ClassCastException. The
      // loop returns at the first subordinate that accepts, and an empty range gives false.
      for (Iterator subIter = iterator();
           subIter.hasNext();)
      {
        Range subordinate = (Range)subIter.next();
        if (subordinate.isEligible(inCandidate))
          return true;
      }
      return false;
    }

  /* (non-Javadoc)
   * @see org.dralevik.miles.Range#findMembers(java.lang.Object)
   */
  public Range findMembers(Object attributeValue)
      throws AggregationException
  {
    if (getMembers() == null)
      return null;
    if (!(attributeValue instanceof String))
    {
      String err = new StringBuilder
        ("Cannot process DN nodes of type '").append
          (attributeValue.getClass().getName()).toString();
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
    }
    String whomString = (String)attributeValue;
    // Unlike SingleValueRange, the result is a DynamicRange named after this node's aggregation
    // name.
    DynamicRange answer = new DynamicRange();

    answer.setAggregationName(getAggregationName());
    // I need a better way of simulating this in the base classes
    Range srcBlueprint = getBlueprint();
    answer.setBlueprint(srcBlueprint == null 
                        ? null 
                        : srcBlueprint.shallowCopy());
    answer.setDescription(getDescription());
    answer.setGetter(getGetter());
    answer.setMembers(new ArrayList());
    answer.setSubject(getSubject());
    answer.setSubjectClass("[none]");
    // The pattern is compiled once, before the loop. An invalid expression throws
    // PatternSyntaxException here.
    Pattern pattern = Pattern.compile(whomString);
    Iterator memberIter = getMembers().iterator();
    while (memberIter.hasNext())
    {
      Object currentMember = memberIter.next();
      // String members need an exact equals match. Range members must match the pattern and are
      // deep-copied.
      if (currentMember instanceof String)
      {
        if (currentMember.equals(attributeValue))
          answer.add(currentMember);
      }
      else if (currentMember instanceof Range)
      {
        Range currMemberRange = (Range)currentMember;
        if (currMemberRange.matches(pattern))
        	answer.add(currMemberRange.deepCopy());
      }
    }
    return answer;
  }

  /* (non-Javadoc)
   * @see org.dralevik.miles.Range#findDN(org.dralevik.miles.DN)
   */
  public Range findDN(DN dn) throws AggregationException
  {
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
      // This removes the matched node from the caller's dn as well.
      dn.poll();
      logMsg = new StringBuilder
      ("DN is now ").append(dn.toString()).toString();
      log.info(logMsg);
      
      if (dn.peek() == null)
        return foundMembers; 
      
      // The remaining DN is applied to the whole selection at once, not per member with DN clones.
      Range nextFound = foundMembers.findDN(dn);
      if (nextFound == null)
        return null;
      // The returned range is tagged with the DN node that matched at this level.
      nextFound.setDnNode(topNode);
      return nextFound;
    }
    else
    {
      if (getMembers() instanceof Group)
      {
        Group memberGroup = (Group)getMembers();
        Range nextFound = memberGroup.findDN(dn);
        // The Group's result is tagged with the current top node.
        nextFound.setDnNode(topNode);
        return nextFound;
      }
      else
      {
        // recursive case, gather subordinate Range objects returned
        //   from `eligible' children (children that might have elements 
        //   that are in the correct branch of the DN traversal
        
        StaticRange answer = new StaticRange();
        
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
        
        // The result's members become a plain ArrayList, replacing the copy-on-write list its
        // constructor set.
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
            {
                if (nextFound instanceof Range)
                {
                    // Each child result is tagged with this level's top node before it is added.
                    nextFound.setDnNode(topNode);
                }
                answer.members.add(nextFound);
            }
          }
        } 
        
        if (answer instanceof Range)
        {
            Range answerRange = (Range)answer;
            answerRange.setDnNode(topNode);
        }
        return answer;
      }
    }

  }
  public Range deepCopy()
  throws AggregationException
  {
    StaticRange copy = new StaticRange();
    copy.setAggregationName(getAggregationName());
    copy.setAggregationType(getAggregationType());
    Range srcBlueprint = getBlueprint();
    copy.setBlueprint(srcBlueprint == null 
                        ? null 
                        : srcBlueprint.shallowCopy());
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
    if (srcMembers == null)
    {
      copy.setMembers(null);
    }
    else
    {
      Class srcMembersClass = srcMembers.getClass();
      // The member list is recreated with the source list's class. Only Range members are added
      // below; other members appear in the copy only if shallowCopy puts them there.
      List copyList = shallowCopy(srcMembersClass, srcMembers);
      Iterator memberIter = srcMembers.iterator();
      while (memberIter.hasNext())
      {
          Object currSrcMember = memberIter.next();
          if (currSrcMember instanceof Range)
          {
            Range srcRange = (Range)currSrcMember;
            Range copyRange = srcRange.deepCopy();
            // Each copied child points to the new copy as its context.
            copyRange.setContext(copy);
            copyList.add(copyRange);
          }
      }
      copy.setMembers(copyList);
    }
    return copy;
  }
  public boolean equals(Object inRHS)
  {
      return false;
  }
}
