package org.dralevik.miles;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * <p>
 * Directory services make heavy use of grouping mechanisms such as roles and
 * groups. These grouping mechanisms can become unwieldy when there are many
 * similar groups and roles to be declared. To help with that, and to make the
 * results of object-relational-mapping more understandable, this schema
 * provides the ability to define "aggregates" as containers for related groups
 * or roles. Put more simply, this ability gives you the power to say ...
 * "This instance of an attribute is just a container for other DN nodes."
 * <p>
 * In an aggregation, the attribute of interest is not directly associated with
 * a getter or with a member of the previous tier of the aggregation structure,
 * rather its associations are aggregates of those members. Thus, an
 * Aggregation is a specialized Range. As with any range, an aggregation
 * specifies an attribute of interest, together with an inquiry type, inquiry
 * method and subject.  In addition, an aggregation may specify other
 * attributes.  One is the blueprint that establishes the structure of any
 * instances of the attribute we want to represent.  Another is a structure
 * that declares the pattern of nodes required to reach instances of the
 * attribute of interest.  Not all these elements will be needed in all use
 * cases.
 * <p>
 */
public class Aggregation extends Range {

    private static final Logger log
            = Logger.getLogger("org.dralevik.miles");
    /**
     * Method is not Serializable, so the getter is skipped by serialization and is null again
     * after deserialization until setGetter() is called.
     */
    private transient Method getter = null;

    /**
     * Answers the question, "Am I a leaf node?"
     * @return True or False
     */
    @Override
    public boolean isLeafNode() {
        // This is a leaf only when the members list is itself a Range; a plain list of subordinate
        // ranges is not a leaf.
        if (null != getMembers()
                && (getMembers() instanceof Range))
            return true;
        return false;
    }

    /**
     * An aggregate may have a getter that enables navigation within the business
     * object model.
     *
     * @return A Method instance.
     */
    @Override
    public Method getGetter() {
        return this.getter;
    }

    /**
     * An aggregate may have a getter that enables navigation within the business
     * object model.
     *
     * @param aGetter The getter to invoke in order to reach candidate values
     * of the attribute of interest.
     */
    @Override
    public void setGetter(Method aGetter) {
        this.getter = aGetter;
    }

    /**
     * <p>
     * Aggregations do not contain leaf-node members.  Instead, they contain
     * subordinates which are themselves either aggregations, or finite ranges.
     * A new member is housed in one and only one of those Range instances.</p>
     * <p>
     * In order to organize the members of an Aggregation, we find the vessel
     * among the Range instances managed by the Aggregation.  If none is found,
     * a warning is logged and false is returned.
     * @param inNewMember Instance of one of the Java primitive types
     * (java.lang.Integer, java.lang.Character, etc.) or a Date (java.util.Date,
     * java.util.Calendar, etc.) or a String.
     * @return The result of adding inNewMember to the matching Range, or false.
     */
    @Override
    public boolean add(Object inNewMember) {
        // Rejected here because findRange() invokes the getter on the member, and a null target
        // would fail there rather than return false.
        if (null == inNewMember) {
            String err = "cannot add() a null member";
            log.log(Level.WARNING, err);
            return false;
        }

        Range slot;
        slot = findRange(inNewMember);
        if (slot == null) {
            String err = "";
            // The attribute of interest is fetched only to name the member in the log message; if
            // even that fails, the failure is logged at SEVERE instead.
            Object aoi = null;
            try {
                aoi = getAttributeOfInterest(inNewMember);
            } catch (AggregationException ex) {
                err = "Unable to find a Range to house new member."
                        + "  Also, unable to obtain the new member's"
                        + " 'attribute of interest'.";
                log.log(Level.SEVERE, err, ex);
                return false;
            }
            err = "Unable to find a Range to house " + aoi;
            log.log(Level.WARNING, err);
            return false;
        }

        // The chosen range is re-parented to this aggregation before the add is delegated to it.
        slot.setContext(this);
        return slot.add(inNewMember);
    }

    /**
     * Aggregates have responsibility for determining which member of a
     * given pool of candidates a new object lives in.  The getter is invoked
     * on the new member, then the first subordinate Range that accepts it is
     * returned. If none is found, this method will return null.
     * @param inNewMember Instance of one of the Java primitive types
     * (java.lang.Integer, java.lang.Character, etc.) or a Date (java.util.Date,
     * java.util.Calendar, etc.) or a String.
     * @return If successful, a Range instance with a match to inNewMember.
     */
    public Range findRange(Object inNewMember) {
        // With no subordinates there is nowhere to place a member, so null is returned before the
        // getter is ever invoked.
        List ranges = super.getMembers();
        if (ranges == null || ranges.size() == 0) {
            log.log(Level.WARNING,
                    "no subordinate ranges in this aggregation");
            return null;
        }
        Method ourGetter = getGetter();
        if (ourGetter == null) {
            log.log(Level.SEVERE, "no getter set, cannot place a new member");
            return null;
        }
        try {
            // The getter takes no arguments. Any failure while invoking it is logged and yields
            // null, which add() reports as false.
            ourGetter.invoke(inNewMember, (Object[]) null);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            String err = "Exception from getter: " + ex;
            log.log(Level.SEVERE, err, cause);
            return null;
        } catch (IllegalArgumentException ex) {
            String err = "IllegalArgumentException when invoking getter";
            log.log(Level.SEVERE, err, ex);
            return null;
        } catch (IllegalAccessException ex) {
            String err = "IllegalAccessException when invoking getter";
            log.log(Level.SEVERE, err, ex);
            return null;
        }

        Range currRange;
        Iterator rangeIter = ranges.iterator();
        // The first eligible range wins, so when ranges overlap, member order decides where a
        // value lands.
        while (rangeIter.hasNext()) {
            currRange = (Range) rangeIter.next();
            if (currRange.isEligible(inNewMember)) {
                return currRange;
            }
        }
        return null;
    }

    /**
     * Eligible when any subordinate accepts the candidate; an aggregation with no subordinates
     * accepts nothing.
     */
    @Override
    public boolean isEligible(Object inCandidate) {
        Range subordinate;
        Iterator subIter = iterator();
        while (subIter.hasNext()) {
            subordinate = (Range) subIter.next();
            if (subordinate.isEligible(inCandidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Concrete method from Range class - redefined here so that each new
     * member inherits this aggregation's subject and getter when it has none
     * of its own, and has this aggregation as its context.
     *
     * @param inNewMembers An ordered list of Range instances.
     */
    @Override
    public void setMembers(List inNewMembers) {
        // The list is stored first so that getMembers() below walks the new members. Every element
        // must be a Range, or the cast fails.
        super.setMembers(inNewMembers);
        if (null == inNewMembers) {
            return;
        }
        Range currMember;
        Iterator memberIter = getMembers().iterator();
        while (memberIter.hasNext()) {
            currMember = (Range) memberIter.next();
            // A member's own subject and getter are kept; only missing ones are inherited from
            // this aggregation.
            if (currMember.getSubject() == null) {
                currMember.setSubject(getSubject());
            }
            if (currMember.getGetter() == null) {
                currMember.setGetter(getGetter());
            }
            currMember.setContext(this);
        }
    }

    /**
     * This method is invoked on Aggregations and Groups to do the
     * work of gathering members of an Aggregation (not Range) according to a
     * subpattern.  For example, we might have the DN ...
     *
     * ou=Staff,ou=Employees,ou=Groups,....
     *
     * And, we have defined an aggregate for the Group tier called groups[*].
     * This aggregate has subranges for each of the components like ou=Staff.
     * The result is a new DynamicRange that has copies of only some of the
     * original subranges, those that match the target pattern, plus any
     * String members equal to the target string.
     *
     * @param attributeValue The subpattern to match.
     * @return A DynamicRange holding the matching members, or null if this
     * aggregation has no members.
     * @throws AggregationException The node type is not java.lang.String.
     */
    @Override
    public Range findMembers(Object attributeValue) throws AggregationException {
        // Checked before the type test, so an aggregation without members returns null even for a
        // non-String value.
        if (null == getMembers())
            return null;

        if (!(attributeValue instanceof String)) {
            String err = "Cannot process DN nodes of type '"
                    + attributeValue.getClass().getName();
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
        }
        String whomString = (String) attributeValue;

        // The result carries this aggregation's settings but starts with an empty member list,
        // filled only by the matches below.
        DynamicRange answer = new DynamicRange();
        answer.setAggregationName(getAggregationName());
        Range srcBlueprint = getBlueprint();
        answer.setBlueprint((null == srcBlueprint
                ? null : srcBlueprint.shallowCopy()));
        answer.setDescription(getDescription());
        answer.setGetter(getGetter());
        answer.setMembers(new ArrayList());
        answer.setSubject(getSubject());
        answer.setSubjectClass("[none]");

        // The value is compiled as a regular expression, so a malformed one throws
        // PatternSyntaxException. String members must equal it exactly, Range members must match
        // it, and any other member is dropped.
        Pattern pattern = Pattern.compile(whomString);
        Range currMemberRange;
        Iterator memberIter = getMembers().iterator();
        while (memberIter.hasNext()) {
            Object currentMember = memberIter.next();
            if (currentMember instanceof String) {
                if (currentMember.equals(attributeValue)) {
                    answer.add(currentMember);
                }
            } else if (currentMember instanceof Range) {
                currMemberRange = (Range)currentMember;
                if (currMemberRange.matches(pattern)) {
                    // Matching ranges are deep-copied so the result shares no subranges with this
                    // aggregation.
                    answer.add(currMemberRange.deepCopy());
                }
            }
        }
        return answer;
    }

    /**
     * The purpose of this method to take the aggregations defined by this
     * schema member and to use them to traverse a provided DN.
     *
     * @param dn The DN to traverse.
     * @return A new Range instance with or without subordinates, those subordinate
     * themselves with or without subordinates, etc.
     * @throws AggregationException Could not handle DN because aggregation subject
     * class is not set.  Could not find members to match DN value for
     * ours.
     */
    @Override
    public Range findDN(DN dn) throws AggregationException {
        // The subject class is compared with the left-hand side of each DN node, so it must be
        // non-empty.
        String subjectClass = getSubjectClass();
        if (null == subjectClass || subjectClass.length() == 0) {
            String err = "subject class is not set, cannot process DN '" + dn + "'";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
        }
        // Only the head of the DN is examined; when its attribute matches the subject class, that
        // node is handled by this tier.
        DNNode<String,String> topNode = dn.peek();
        if (subjectClass.equals(topNode.LHS)) {
            Range foundMembers = findMembers(topNode.RHS);
            if (null == foundMembers) {
                return null;
            }
            foundMembers.setDnNode(topNode);
            String logMsg = "DN is " + dn.toString() + ", about to remove top element";
            log.info(logMsg);
            // The head is removed only after members were found; on a null result the DN is
            // returned to the caller unchanged.
            dn.poll();
            logMsg = "DN is now " + dn.toString();
            log.info(logMsg);
            // Nothing left in the DN means the matched members are the final answer for this
            // branch.
            if (dn.peek() == (DNNode) null)
                return foundMembers;

            // Otherwise...
            //
            // process subordinates
            Iterator foundMemberIter = foundMembers.iterator();
            while (foundMemberIter.hasNext()) {
                // Each subtree walks its own clone, so nodes consumed by one subtree remain
                // available to its siblings.
                DN dnForSubtree = (DN) dn.clone();
                Object currFoundMember = foundMemberIter.next();
                if (currFoundMember instanceof Range) {
                    Range subtree = (Range) currFoundMember;
                    Range newSubtreeMembers = subtree.findDN(dnForSubtree);
                    subtree.setMembers(newSubtreeMembers);
                }
            }
            return foundMembers;
        } else {
            // second attempt
            if (getMembers() instanceof Group) {
                Group memberGroup = (Group) getMembers();
                return memberGroup.findDN(dn);
            }

            // Otherwise a new aggregation is built whose members are the results of each
            // subordinate's own search of the DN.
            Aggregation answer = new Aggregation();
            answer.setAggregationName(getAggregationName());
            answer.setAggregationType(getAggregationType());
            Range srcBlueprint = getBlueprint();
            answer.setBlueprint((null == srcBlueprint
                    ? null : srcBlueprint.shallowCopy()));
            answer.setDeclaredNodeStructure(getDeclaredNodeStructure());
            answer.setDescription(getDescription());
            answer.setGetter(getGetter());
            answer.setInquiryMethod(getInquiryMethod());
            answer.setSubject(getSubject());
            answer.setSubjectClass("[none]");
            answer.setDnNode(topNode);
            answer.setMembers(new ArrayList());

            Range possibleRange;
            Iterator memberIter = iterator();
            while (memberIter.hasNext()) {
                Object currMember = memberIter.next();
                if (currMember instanceof Range) {
                    possibleRange = (Range)currMember;
                    // Each subordinate walks its own clone, so all of them see the same nodes.
                    Range nextFound = possibleRange.findDN((DN) dn.clone());
                    if (nextFound != null) {
                        answer.members.add(nextFound);
                    }
                }
            }
            return answer;
        }
    }

    /**
     * Produces a deep copy of Range instance.  This method differs from clone()
     * in that all members that are Range objects are deep-copied as well.
     *
     * @return A deep clone of this instance.
     * @throws AggregationException A member could not be copied.
     */
    @Override
    public Range deepCopy() throws AggregationException {
        // The blueprint is only shallow-copied. The copy keeps the same context as this instance,
        // while its members point to the copy.
        Aggregation copy = new Aggregation();

        copy.setAggregationName(getAggregationName());
        copy.setAggregationType(getAggregationType());
        Range srcBlueprint = getBlueprint();
        copy.setBlueprint((null == srcBlueprint
                ? null : srcBlueprint.shallowCopy()));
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
        if (null == srcMembers) {
            // A null member list stays null rather than becoming an empty list.
            copy.setMembers((List)null);
            return copy;
        }

        Class srcMembersClass = srcMembers.getClass();
        // The copied list keeps the concrete List class of the source. Only Range members are
        // added to it below, each deep-copied and re-parented to the copy.
        List copyList = super.shallowCopy(srcMembersClass, srcMembers);
        Range srcRange;
        Range copyRange;
        Object currSrcMember;
        Iterator memberIter = srcMembers.iterator();
        while (memberIter.hasNext()) {
            currSrcMember = memberIter.next();
            if (currSrcMember instanceof Range) {
                srcRange = (Range)currSrcMember;
                copyRange = srcRange.deepCopy();
                copyRange.setContext(copy);
                copyList.add(copyRange);
            }
        }
        copy.setMembers(copyList);
        return copy;
    }

    @Override
    public boolean equals(Object inRHS) {
        if (null == inRHS)
            return false;

        // Only the getters are compared, so two aggregations with null getters are equal whatever
        // their other fields hold. Anything that is not an Aggregation is never equal.
        if (inRHS instanceof Aggregation) {
            Aggregation rhs = (Aggregation) inRHS;
            Method lhsGetter = getGetter();
            Method rhsGetter = rhs.getGetter();

            if (lhsGetter == null
                    && rhsGetter == null) {
                return true;
            } else if (lhsGetter != null
                    && rhsGetter == null) {
                return false;
            } else if (lhsGetter != null
                    && rhsGetter != null) {
                return lhsGetter.equals(rhsGetter);
            } else if (lhsGetter == null
                    && rhsGetter != null) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
}
