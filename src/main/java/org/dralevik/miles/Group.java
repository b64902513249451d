package org.dralevik.miles;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Range whose content is split by a primary key built from named getter methods. Each distinct
 * key maps to a subordinate Range cloned from the blueprint.
 */
public class Group
	extends Range
	{

	// Class variables

	/**
	 **********************************************************************************************
	 *  Set up the logging channel
	 **********************************************************************************************
	 */

	private static final Logger log = Logger.getLogger("org.dralevik.miles");

	/**
	 **********************************************************************************************
	 *  Group is not a leaf node
	 *
	 * @return false, Groups are never leaf nodes
	 **********************************************************************************************
	 */

	public boolean isLeafNode( )
		{
		return false;
		}

	/**
	 **********************************************************************************************
	 *  Determine if this Group contains the passed object
	 *
	 * @param  inSubject, the object in question
	 * @return a boolean indicating whether the subject is within this Range
	 **********************************************************************************************
	 */

	public boolean contains( Object inSubject )
		{
		if (this.getGroups() == null)
			{
			return false;
			}
		// Only PrimaryKey subjects can match. Membership is tested against the group keys, not
		// against the objects filed beneath them.
		if (inSubject instanceof PrimaryKey)
			{
			return this.getGroups().containsKey(inSubject);
			}
		else
			{
			return false;
			}
		}

	// Instance variables

	/**
	 **********************************************************************************************
	 *  Deferred processing
	 **********************************************************************************************
	 */

	protected String deferredGetterList = null;

	/**
	 **********************************************************************************************
	 *  Instance variables
	 **********************************************************************************************
	 */

	private Map < PrimaryKey, ? extends Range > groups =
		new ConcurrentHashMap< PrimaryKey, Range >(16, .75f, 1 );
	/**
	 * Getter method names that form the key, in order. This stays null until setGroupBy or
	 * setPrimaryKeyColumns supplies them.
	 */
	private Collection < String > primaryKeyColumns = null;

	/**
	 **********************************************************************************************
	 *  Find the subordinate Groups whose primary-key matches the passed pattern
	 *
	 * @param  whom, a String (for now) for the pattern match
	 * @return the matching Range
	 * @throws AggregationException
	 **********************************************************************************************
	 */

	public Range findMembers( Object whom )
	throws AggregationException
		{

		// Check arg

		if (null == whom)
			{
			String err = "Cannot process null subjectValue";
			this.log.log(Level.SEVERE, err);
			throw new AggregationException(err);
			}
		// Only a non-empty String is accepted, and its text is compiled below as a regular
		// expression.
		if (!(whom instanceof String))
			{
			String err = "Can only process String subjectValue, you passed in a '" + 
				whom.getClass().getName() + "'";
			this.log.log(Level.SEVERE, err);
			throw new AggregationException(err);
			}
		String whomString = (String ) whom;
		if (whomString.length() == 0)
			{
			String err = "Cannot process empty subjectValue";
			this.log.log(Level.SEVERE, err);
			throw new AggregationException(err);
			}

		// Initialize results

		DynamicRange answer = new DynamicRange();
		answer.setAggregationName(this.getAggregationName());
		answer.setDescription(this.getDescription());
		answer.setGetter(this.getGetter());
		// Assigned directly to the field rather than through a setter.
		answer.deferredGetterName = this.deferredGetterName;
		answer.setSubject(this.getSubject());
		answer.setSubjectClass("[none]");
		answer.setAggregationType(this.getAggregationType());
		answer.setDeclaredNodeStructure(this.getDeclaredNodeStructure());

		// Starts empty, and only matching subordinates are added below.
		answer.setMembers(new ArrayList());

		// Setup the pattern match; only add those that match

		Pattern pkPattern = Pattern.compile(whomString);

		// matches() requires the whole key text to fit the pattern. For key text "Abc", the
		// pattern "A.*" matches but "b" does not. An invalid pattern makes Pattern.compile throw
		// PatternSyntaxException.
		Iterator iter = this.groups.keySet().iterator();
		while (iter.hasNext())
			{
			PrimaryKey currPK = (PrimaryKey ) iter.next();
			this.log.log(Level.SEVERE, "comparing pkpattern '" + whomString + 
				"' to pk '" + currPK.toString());
			Matcher matcher = pkPattern.matcher(currPK.toString());
			if (matcher.matches())
				{
				Range foundOne = this.groups.get(currPK);
				// This renames the stored subordinate itself, not only the copy added below, so
				// the key text remains its aggregation name inside this Group.
				foundOne.setAggregationName(currPK.toString());
				answer.add(foundOne.deepCopy());
				}
			}
		return answer;
		}

	/**
	 **********************************************************************************************
	 *  Find those members whose Java object matches the LHS's of the passed DN, pattern matching 
	 *  the corresponding RHS.
	 *
	 * @param  dn, the distinguished name
	 * @return a subset of members, or null
	 * @throws AggregationException
	 **********************************************************************************************
	 */

	public Range findDN( DN dn )
	throws AggregationException
		{

		// Verify subjectClass

		String subjectClass = this.getSubjectClass();
		if (null == subjectClass || subjectClass.length() == 0)
			{
			String err = 
				"subject class is not set, cannot process DN '" + dn + "'";
			this.log.log(Level.SEVERE, err);
			throw new AggregationException(err);
			}

		// If the top item is for us then use recursion to process custom methods

		DNNode< String, String > topNode = dn.peek(); 
		// dn must hold at least one node. When that node's LHS names this subject class, its RHS
		// is the key pattern for this Group.
		if (subjectClass.equals(topNode.LHS))
			{

			// Use recursion on the contained Groups

			Range foundMembers = this.findMembers(topNode.RHS);
			if (null == foundMembers)
				{
				return null;
				}
			foundMembers.setDnNode(topNode);

			// Strip off the handled top element

			String logMsg = "DN is " + dn.toString() + 
				", about to remove top element";
			this.log.info(logMsg);
			// This removes the top node from the caller's DN, so the caller sees a shorter DN
			// after this call returns.
			dn.poll();
			logMsg = "DN is now " + dn.toString();
			this.log.info(logMsg);

			// If still more refinement needed then use recursion on content

			if (dn.peek() == (DNNode < String, String> ) null)
				{
				return foundMembers;
				}
			else
				{
				Iterator foundMemberIter = foundMembers.iterator();
				while (foundMemberIter.hasNext())
					{
					// Each subtree gets its own clone because findDN polls the DN it is given.
					// Sharing one DN would let the first subtree consume the nodes that later
					// subtrees still need.
					DN dnForSubtree = (DN ) dn.clone();
					Object currFoundMember = foundMemberIter.next();
					// Members that are not Ranges are left as they are.
					if (currFoundMember instanceof Range)
						{
						// Don't find in the child's Groups because we have 
						// already subsetted based on the primary keys.
						// Only child's non-Group members are processed using DN
						
						Range subtree = (Range ) currFoundMember;
						// Each subtree is tagged with the node it is about to process before the
						// recursion.
						subtree.setDnNode(dnForSubtree.peek());
						Range newSubtreeMembers =
							subtree.findDN(dnForSubtree);
						
						// The filtered result replaces the subtree's members in place.
						subtree.setMembers(newSubtreeMembers);
						}
					}
				return foundMembers;
				}
			}

		// Else one of our child Groups might be for us

		else
			{

			// If members is a Group then use recursion

			if (this.getMembers() instanceof Group)
				{
				// When the members list is itself a Group, the whole DN, top node included, is
				// handed down to it unchanged.
				Group memberGroup = (Group ) this.getMembers();
				return memberGroup.findDN(dn);
				}

			// Else do it manually below

			else
				{

				// Initialize results

				DynamicRange answer = new DynamicRange();
				answer.setAggregationName(this.getAggregationName());
				answer.setDescription(this.getDescription());
				answer.setGetter(this.getGetter());
				answer.setInquiryMethod(this.getInquiryMethod());
				answer.setSubject(this.getSubject());
				answer.setSubjectClass("[none]");
				answer.setMembers(new ArrayList());
				answer.setDnNode(topNode);

				// Setup the pattern match; this will be used for each object

				Pattern pattern = Pattern.compile(topNode.RHS);

				// Process each member

				if (this.getGroups() == null)
					{
					return null;
					}
				Map < PrimaryKey, Range > myGroups = this.getGroups();
				Iterator iter = myGroups.keySet().iterator();
				while (iter.hasNext())
					{
					PrimaryKey currMemberPK = (PrimaryKey ) iter.next();
					String pkStr = currMemberPK.toString();
					Matcher matcher = pattern.matcher(pkStr);
					if (matcher.matches())
						{
						// Unlike findMembers, this adds the stored subordinate itself rather than
						// a deep copy, so changes made through the result reach this Group's
						// content.
						answer.add(myGroups.get(currMemberPK));
						}
					}
				return answer;
				}
			} // end of else do it manually below

		}

	/**
	 **********************************************************************************************
	 *  Get an Iterator through the Groups
	 *
	 * @return the iterator, or null if there are no groups
	 **********************************************************************************************
	 */

	public Iterator iterator( )
		{
		if (this.getGroups() == null)
			{
			// Callers must check for null here. The iterator runs over the subordinate Ranges, not
			// over the keys.
			return null;
			}
		else
			{
			return this.getGroups().values().iterator();
			}
		}

	/**
	 **********************************************************************************************
	 *  Return the Groups Map
	 *
	 * @return the map
	 **********************************************************************************************
	 */

	public Map getGroups( )
		{
		return this.groups;
		}

	/**
	 **********************************************************************************************
	 *  Set the Groups collection
	 *
	 * @param aGroups, the collection
	 **********************************************************************************************
	 */

	public void setGroups( Map aGroups )
		{
		// The map is kept as passed. deepCopy stores a plain HashMap here, so this field is not
		// always a ConcurrentHashMap.
		this.groups = aGroups;
		}

	/**
	 **********************************************************************************************
	 *  Return the primary-key columns for this Range
	 *
	 * @return the columns
	 **********************************************************************************************
	 */

	public Collection < String > getPrimaryKeyColumns( )
		{
		return this.primaryKeyColumns;
		}

	/**
	 **********************************************************************************************
	 *  Set the primary-key columns
	 *
	 * @param aPrimaryKeyColumns, a Collection of column names
	 **********************************************************************************************
	 */

	public void setPrimaryKeyColumns( Collection < String > aPrimaryKeyColumns )
		{
		// A null argument is ignored and the current columns stay in place, so this setter cannot
		// clear them.
		if (null == aPrimaryKeyColumns)
			{
			return;
			}
		this.primaryKeyColumns = null;
		// Columns are copied into a new list in iteration order, duplicates included, so later
		// changes to the caller's collection do not affect this Group.
		this.primaryKeyColumns = new CopyOnWriteArrayList();
		Iterator iter = aPrimaryKeyColumns.iterator();
		while (iter.hasNext())
			{
			String keyColumn = (String ) iter.next();
			this.primaryKeyColumns.add(keyColumn);
			}
		}

	/**
	 **********************************************************************************************
	 *  Check eligibility of the passed object for membership; all objects of the right Class 
	 *  are eligible
	 *
	 * @param inCandidate, the candidate object in question
	 * @return a boolean indicating the outcome; true means eligible
	 **********************************************************************************************
	 */

	public boolean isEligible( Object inCandidate )
		{
		if (inCandidate == null)
			{
			return false;
			}
		// Uses exact Class equality, so instances of subclasses of the subject are not eligible.
		// The subject must be set.
		if (this.getSubject().equals(inCandidate.getClass()))
			{
			return true;
			}
		else
			{
			return false;
			}
		}

	/**
	 **********************************************************************************************
	 *  Add an object to the next level down in a Group's hierarchy
	 *
	 * @param  inCandidate, the candidate to be added
	 * @return a boolean indicating whether the operation succeeded
	 **********************************************************************************************
	 */

	public boolean add( Object inCandidate )
		{

		// Find the appropriate place to add
		// If not there get the next range down; descendant Ranges have a
		// cascadeAdd() that will build Groups and Ranges

		// Create the key

		PrimaryKey candidatePK = null;
		try
			{
			// The key is built from the candidate using the getter names in primaryKeyColumns. If
			// that fails, the failure is logged and the candidate is refused.
			candidatePK = new PrimaryKey(inCandidate, 
				this.getPrimaryKeyColumns());
			}
		catch (AggregationException ex)
			{
			String err = "AggregationException when adding object to Group";
			this.log.log(Level.SEVERE, err, ex);
			return false;
			}

		// Get the subordinate Range (a clone of your blueprint Range)

		Object rangeObj = null;
		// With no groups map there is nowhere to file the candidate, so add reports failure.
		if (this.getGroups() != null)
			{
			rangeObj = this.getGroups().get(candidatePK);
			Range subordinates = (Range ) rangeObj;

			// Build a new Range if necessary

			if (subordinates == null)
				{
				// Each new key gets its own clone of the blueprint, with this Group as its
				// context, so subordinates never share one template instance.
				subordinates = (Range ) this.getBlueprint().clone();
				subordinates.setContext(this);
				if (this.getGroups() != null)
					{
					this.getGroups().put(candidatePK, subordinates);
					}
				}
			// Let the subordinate add the object
			return subordinates.add(inCandidate);
			}
		else
			{
			return false;
			}
		}

	/**
	 **********************************************************************************************
	 *  Get the number of subordinate Groups in this Group
	 *  
	 * @return the size
	 **********************************************************************************************
	 */

	public int size( )
		{
		// Counts distinct keys, not the objects stored beneath them.
		return (this.getGroups() == null ? 0 : this.getGroups().size());
		}

	/**
	 **********************************************************************************************
	 *  Return a copy of this Group
	 *
	 * @return the copy
	 **********************************************************************************************
	 */

	public Object clone( )
		{

		// Start with the simple fields

		Object base = super.clone();
		Group clonedGroup = (Group ) base;

		// Then the complex fields

		clonedGroup.groups = null;
		
		// super.clone copies the groups reference, and a fresh empty map keeps the clone from
		// sharing subordinates with this Group.
		clonedGroup.setGroups(new ConcurrentHashMap< PrimaryKey, Range >(16, .75f, 1 ));

		// Blueprint is cloned as well

		if (this.getBlueprint() == null)
			{
			return clonedGroup;
			}
		// The blueprint is cloned too, so subordinates that the clone builds in add do not come
		// from this Group's blueprint object.
		Object blueprintObj = this.getBlueprint().clone();
		Range blueprintClone = (Range ) blueprintObj;
		clonedGroup.setBlueprint(blueprintClone);
		return clonedGroup;
		}

	/**
	 **********************************************************************************************
	 *  Return a description of this Group and its content hierarchy
	 *
	 * @return the string representation
	 **********************************************************************************************
	 */

	public String getStructure( int indentLevel )
		{

		// Initialize with this Range's description

		StringBuffer answer = new StringBuffer(this.getDescription() + "\n");

		// Add the Blueprint header and structure, indented one additional level; a Counter has none

		if (this.getBlueprint() != null)
			{
			answer.append(tabs(1) + "Blueprint\n");
			answer.append(this.getBlueprint().getStructure(2) + "\n");
			}

		// Add the column names, indent

		answer.append(tabs(1) + "grouped by\n");
		// Requires the primary-key columns to be set.
		Iterator colIter = this.getPrimaryKeyColumns().iterator();
		while (colIter.hasNext())
			{
			String currColl = (String ) colIter.next();
			answer.append(tabs(2) + currColl + "\n");
			}

		// Add the subordinate groups in the Map, indent
		
		answer.append(tabs(1) + "Groups:\n");
		if (this.getGroups() != null)
			{
			Iterator keyIter = this.getGroups().keySet().iterator();
			while (keyIter.hasNext())
				{
				PrimaryKey currKey = (PrimaryKey ) keyIter.next();
				answer.append(tabs(2) + currKey.toString() + "\n");
				// A Counter's groups hold counts rather than Ranges
				Object currValue = this.getGroups().get(currKey);
				answer.append(currValue instanceof Range ? ((Range) currValue).getStructure(3)   // TODO why +3 when the other is +2?
					: tabs(3) + currValue + "\n");
				}
			}
		return answer.toString();
		}

	/**
	 **********************************************************************************************
	 *  Set the Class of subjects for this Group
	 *
	 * @param inValue, the Class being defined
	 * @throws ClassNotFoundException
	 * @throws AggregationException
	 **********************************************************************************************
	 */

	public void setSubjectName( String inValue )
	throws ClassNotFoundException, AggregationException
		{
		super.setSubjectName(inValue);

		// Do the processing of the primary key if the Class is now set

		if (this.deferredGetterList != null)
			{
			// Replays a group-by list given before the subject Class existed, so its getters can
			// now be checked against that Class.
			this.setGroupBy(this.deferredGetterList);
			}
		}

	/**
	 **********************************************************************************************
	 *  Set the primary key to be used to subdivide the contained Ranges below this Group; the 
	 *  list comes in the form of a comma-separated list of "getter" methods
	 *
	 * @param inGroupByList, the comma-separated list of "getter" methods
	 * @throws AggregationException
	 **********************************************************************************************
	 */

	public void setGroupBy( String inGroupByList )
	throws AggregationException
		{
		// Until the subject Class is known the list is only stored, and setSubjectName replays it.
		// A later call made before then overwrites the earlier list.
		if (this.getSubject() == null)
			{
			this.deferredGetterList = inGroupByList;
			return;
			}
		// Columns are replaced only after every token resolves, so a bad token throws and leaves
		// the previous columns untouched.
		Collection pkGetters = new CopyOnWriteArrayList();
		// Tokens are split on commas only. Empty tokens are skipped and spaces are kept, so
		// "getA,,getB" gives two getters while "getA, getB" fails on " getB".
		StringTokenizer lex = new StringTokenizer(inGroupByList, ",");
		while (lex.hasMoreTokens())
			{
			String currToken = lex.nextToken();
			try
				{
				// A null parameter-type array asks for a public no-argument method, including
				// inherited ones.
				this.getSubject()
					.getMethod(currToken, (Class [] ) null);
				}
			catch (SecurityException ex)
				{
				String err = "SecurityException when processing token '" +
					currToken + "'";
				this.log.log(Level.SEVERE, err, ex);
				throw new AggregationException(err, ex);
				}
			catch (NoSuchMethodException ex)
				{
				String err =
					"NoSuchMethodException when processing token '" +
					currToken + "'";
				this.log.log(Level.SEVERE, err, ex);
				throw new AggregationException(err, ex);
				}

			// Add the method to the list

			pkGetters.add(currToken);
			}

		// At this point pkGetters is a full list of valid getter methods
		// for which this Group's this.Subject responds.

		this.setPrimaryKeyColumns(pkGetters);
		return;
		}

	/**
	 **********************************************************************************************
	 *  Return the comma-separated list of "getter" methods which comprise the primary key for this 
	 *  Range; null means not set
	 *
	 * @return the list
	 **********************************************************************************************
	 */

	public String getGroupBy( )
		{

		// Process the primary key columns

		Collection pkColumns = this.getPrimaryKeyColumns();
		// Inverse of setGroupBy: the columns ["getA", "getB"] give "getA,getB", and null or empty
		// columns give null.
		if (pkColumns == null || pkColumns.size() == 0)
			{
			return null;
			}
		StringBuffer answer = new StringBuffer();
		Iterator pkIter = pkColumns.iterator();
		while (pkIter.hasNext())
			{
			String currMethod = (String ) pkIter.next();
			if (pkIter.hasNext())
				{
				answer.append(currMethod + ",");
				}
			else
				{
				answer.append(currMethod);
				}
			}
		return answer.toString();
		}

	/**
	 **********************************************************************************************
	 *  Return a new Range that is a deep copy of this Range
	 *
	 * @return the new Range
	 * @throws AggregationException 
	 **********************************************************************************************
	 */

	public Range deepCopy( )
	throws AggregationException
		{

		// Initialize a new instance

		Group copy = new Group();

		// Copy the easy non-collection members essentially by value
		// Do aggregationName, aggregationType and blueprint in advance

		copy.setAggregationName(this.getAggregationName());
		copy.setAggregationType(this.getAggregationType());
		Range srcBlueprint = this.getBlueprint();
		// The blueprint is copied shallowly, unlike the members and groups below.
		copy.setBlueprint(srcBlueprint == null
			? null : srcBlueprint.shallowCopy());

		copy.setDeclaredNodeStructure(this.getDeclaredNodeStructure());
		copy.deferredGetterList = this.deferredGetterList;
		copy.setDescription(this.getDescription());
		// The DN node is shared with this Group, not copied.
		copy.setDnNode(this.getDnNode());
		copy.setGetter(this.getGetter());
		copy.setInquiryMethod(this.getInquiryMethod());
		copy.setPassivator(this.getPassivator());
		copy.setPersistenceHandle(this.getPersistenceHandle());
		copy.setSerializable(this.isSerializable());
		copy.setSubject(this.getSubject());
		copy.setSubjectClass(this.getSubjectClass());

		// Reestablish anything referred to via context

		copy.setContext(this.getContext());
		copy.setRangeSurgeon(this.getRangeSurgeon());

		// Duplicate the members List, then add hierarchical children

		List srcMembers = this.getMembers();
		if (null == srcMembers)
			{
			copy.setMembers((List ) null);
			}
		else
			{

			// Create the List structure of the same type

			Class srcMembersClass = srcMembers.getClass();
			List copyList =
				this.shallowCopy(srcMembersClass, srcMembers);

			// Add a deep copy of each Range member

			Iterator memberIter = srcMembers.iterator();
			while (memberIter.hasNext())
				{
				Object currSrcMember = memberIter.next();
				// Only Range members are deep-copied and appended by this loop, and each is
				// re-parented to the copy.
				if (currSrcMember instanceof Range)
					{
					Range srcRange = (Range ) currSrcMember;
					Range copyRange = srcRange.deepCopy();
					copyRange.setContext(copy);
					copyList.add(copyRange);
					}
				}
			copy.setMembers(copyList);
			}

		// Duplicate the primary key columns

		Collection srcPKColumns = this.getPrimaryKeyColumns();
		if (null == srcPKColumns)
			{
			// setPrimaryKeyColumns ignores null, so here the copy keeps its default null columns.
			copy.setPrimaryKeyColumns((Collection ) null);
			}
		else
			{
			Collection copyPKColumns =
				new ArrayList(srcPKColumns.size());
			Iterator srcPKIter = srcPKColumns.iterator();
			while (srcPKIter.hasNext())
				{
				String srcPK = (String ) srcPKIter.next();
				copyPKColumns.add(srcPK);
				}

			// Hand the copied columns to the setter

			copy.setPrimaryKeyColumns(copyPKColumns);
			}

		// If non-null then duplicate the groups, last thing to process

		Map < PrimaryKey, ? extends Range > srcGroups = this.getGroups();
		if (null == srcGroups)
			{
			copy.setGroups((Map ) null);
			}
		else
			{

			// Create a new HashMap

			Map < PrimaryKey, Range > copyGroups =
				new HashMap< PrimaryKey, Range >(srcGroups.size());

			// Iterate on the source list

			Set < PrimaryKey > srcKeys = srcGroups.keySet();
			Iterator srcKeyIter = srcKeys.iterator();
			while (srcKeyIter.hasNext())
				{
				PrimaryKey srcPK = (PrimaryKey ) srcKeyIter.next();
				// Keys are cloned so the copy's map does not share key objects with this Group.
				PrimaryKey copyPK = (PrimaryKey ) srcPK.clone();
				Range srcGroup = srcGroups.get(srcPK);
				Range copyGroup = srcGroup.deepCopy();
				copyGroup.setContext(copy);
				copyGroups.put(copyPK, copyGroup);
				}
			copy.setGroups(copyGroups);
			}
		return copy;
		}

	/**
	 **********************************************************************************************
	 *  Merge another Group into a copy of this one: the subordinates under each key are merged,
	 *  and a key found on one side only is kept
	 *
	 * @param otherRange, the Group to merge with
	 * @return the merged Group
	 * @throws AggregationException
	 **********************************************************************************************
	 */

	public Range merge( Range otherRange )
	throws AggregationException
		{
		Group merged = (Group ) this.deepCopy();
		Map < PrimaryKey, Range > otherGroups = ((Group ) otherRange).getGroups();
		Iterator < PrimaryKey > otherKeyIter = otherGroups.keySet().iterator();
		while (otherKeyIter.hasNext())
			{
			PrimaryKey otherPK = otherKeyIter.next();
			Range mine = (Range ) merged.getGroups().get(otherPK);
			Range theirs = otherGroups.get(otherPK);
			merged.getGroups().put(otherPK, (null == mine) ? theirs.deepCopy() : mine.merge(theirs));
			}
		return merged;
		}

	/**
	 **********************************************************************************************
	 *  Divide each subordinate under every key by a whole number, in place
	 *
	 * @param divisor, the whole number
	 * @throws AggregationException
	 **********************************************************************************************
	 */

	public void divide( int divisor )
	throws AggregationException
		{
		Iterator iter = this.iterator();
		while (iter.hasNext())
			{
			((Range ) iter.next()).divide(divisor);
			}
		}

	/**
	 **********************************************************************************************
	 *  Determine whether the passed object is equivalent to this Range
	 *
	 * @param inRHS the object in question
	 * @return always false
	 **********************************************************************************************
	 */

	@Override
	public boolean equals( Object inRHS )
		{
		// Always false, even for the same instance, so List.contains does not find a Group even
		// when passed that very object.
		return false;
		}

	}
