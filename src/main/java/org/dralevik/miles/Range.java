/*
 * Range is an abstract List that wraps a member list and carries the settings used to aggregate
 * it. It reads a Comparable attribute from members through a reflective getter looked up on the
 * subject class, and it matches itself against a Pattern through an inquiry method looked up on
 * its own class. The aggregation operations (applyRollups, collapse, sum, accumulate, average,
 * merge, divide) build new Range trees with shallowCopy and emptyRangeCopy. Those copies create a
 * fresh instance of the runtime class reflectively and then copy the settings across. Both Method
 * fields are transient, so serialization saves their names, and readObject and setSubjectName turn
 * those names back into methods.
 */
package org.dralevik.miles;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dralevik.DralevikException;
import org.dralevik.backbeat.transformer.Transformer;
import org.dralevik.chambers.Passivator;

/**
 * Members can be plain objects, nested Ranges, nested Lists, or the member list can itself be a
 * Range. Subclasses decide which candidates are eligible, whether a node is a leaf, and how to
 * copy and search.
 */
public abstract class Range implements List,Cloneable,Serializable
{
	/**
	 * Only setContext and getContext use this field. shallowCopy does not carry it over.
	 */
	private Range context = null;
	
	/**
	 * passivate() needs this to be set. shallowCopy copies the reference.
	 */
	private Passivator passivator = null;
	
	/**
	 * Field dnNode <br> a clone of the DN node given to setDnNode(DNNode).
	 */
	private DNNode dnNode = null;
	
	/**
	 * Field deferredGetterName <br> holds the getter's name while no subject
	 * class is known yet, so that the getter can be resolved later; it is
	 * also what restores the transient getter on deserialization.
	 */
	protected String deferredGetterName = null;
	
	/**
	 * Only isSerializable and shallowCopy read this flag. writeObject does not check it.
	 */
	private boolean serializable = true;
	
	/**
	 * Field persistenceHandle <br> the handle returned by the passivator when
	 * this Range was passivated.
	 */
	private transient Long persistenceHandle = null;
	
	/**
	 * Every failure path in this class logs through this package-level logger before it throws.
	 */
	protected static final Logger log = Logger.getLogger("org.dralevik.miles");
	

    /**
     * Field lottaTabs <br>
     * Supports dynamic indentation in getStructure(int) without so much 
     * string-building.
     */
	private static final String lottaTabs = "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t";
	
	
    /**
     * Field description <br>
     * documentation of this Range object.
     */
    private String description = null;
	
    
    /**
     * Field subject <br>
     * the class on which the getter is looked up.
     */
    private Class subject = null;
    
    
    /**
     * Only the setter, the getter, shallowCopy and eraseAttributes touch this name. setSubjectName
     * loads its own argument, not this field.
     */
    private String subjectClass = null;
    
    
    /**
     * Field getter <br>
     * the method that yields a member's attribute of interest.
     */
    private transient Method getter = null;
    
	
	/**
	 * Can be null (after eraseAttributes or clone), a plain List, or another Range. Most read
	 * operations below treat null as empty, but add(Object) and add(int, Object) dereference it
	 * directly.
	 */
	protected List members = null;
	
	
    /**
     * A label that sum and average overwrite on their results. merge copies this Range's label
     * onto the merged Range.
     */
    private String aggregationName;

    
    /**
     * getter and inquiryMethod are transient, so their names have to be in the deferred fields
     * before the default write stores them.
     */
    private void writeObject(ObjectOutputStream oos)
    	throws IOException
    {
    	// A Range with neither a getter nor a getter name cannot be serialized; after
    	// eraseAttributes both are null. A Group has none: its group-by list is its getters.
    	if ( deferredGetterName == null && !(this instanceof Group) )
    	{
	    	// Falls back to the live getter's name. If neither exists, serialization fails here.
	    	if ( getGetter() == null )
	    	{
	    		String err = "deferredGetterName is null and getter is too";
	    		throw new IOException(err);
	    	}
	    	else
	    	{
	    		// Stored so readObject can look the method up again.
	    		deferredGetterName = getGetter().getName();
	    	}
    	}
    	// The inquiry method is optional for serialization. Lacking it only produces a warning.
    	if ( deferredInquiryMethodName == null )
    	{
    		if ( inquiryMethod == null )
    		{
    			String warn = "deferredInquiryMethodName is null and so is inquiryMethod";
    			log.log(Level.WARNING, warn);
    			// A missing inquiry method is only warned about and written as no name.
    		}
    		else
    		{
    			// Saves the live inquiry method's name for readObject.
    			deferredInquiryMethodName = inquiryMethod.getName();
    		}
    	}
    	
    	// Must come last, so that the names filled in above are written out.
    	oos.defaultWriteObject();
    }
    
    private void readObject(ObjectInputStream ois)
    	throws IOException,ClassNotFoundException
    {
    	// Restores the non-transient fields first, including subject and the deferred names that
    	// the steps below rely on.
    	ois.defaultReadObject();
    	
    	String getterName = deferredGetterName;
    	try {
			// If subject came back null, setGetterName just stores the name again for later
			// resolution by setSubjectName.
			if ( getterName != null ) this.setGetterName(getterName);
		} catch (NoSuchMethodException ex) {
			String err = "Unable to find method '" + 
				deferredGetterName + "'";
			log.log(Level.SEVERE, err, ex);
			// readObject cannot declare NoSuchMethodException, so the failure is rethrown
			// unchecked.
			throw new IllegalStateException(err, ex);
		}
		
		String inquiryMethodName = deferredInquiryMethodName;
		// No saved name means there is no inquiry method to restore.
		if ( inquiryMethodName == null ) return;
		try {
			// The inquiry method is looked up on this Range's own runtime class, not on the
			// subject.
			this.setInquiryMethodName(inquiryMethodName);
		} catch (NoSuchMethodException ex) {
			String err = "Unable to find method '" + 
				inquiryMethodName + "'";
			log.log(Level.SEVERE, err, ex);
			throw new IllegalStateException(err, ex);
		}
    }
    
    public String getDescription()
    {
        // This default text is what getStructure prints for an unnamed Range.
        return this.description == null
        ? "anonymous range"
        : this.description;
    }

    public void setDescription(String aDescription)
    {
        this.description = aDescription;
    }
    
    public Class getSubject()
    {
        return this.subject;
    }

    /**
     * Does not resolve a deferred getter name. setSubjectName does that after loading the class.
     */
    public void setSubject(Class aSubject)
    {
        this.subject = aSubject;
    }
    
    public String getSubjectClass()
    {
    	return this.subjectClass;
    }
    
    public void setSubjectClass(String newValue)
    {
    	this.subjectClass = newValue;
    }
    
    public Method getGetter()
    {
        return this.getter;
    }

    public void setGetter(Method aGetter)
    {
        this.getter = aGetter;
    }


    /**
	 * Adds the candidate to the members only if isEligible(Object) accepts it.
	 * 
	 * @see Collection#add(java.lang.Object)
	 */
	public boolean add(Object inCandidate)
	{
	    // Rejected candidates are dropped silently and the method returns false. Accepted ones are
	    // appended to the live member list, which must not be null.
	    if (this.isEligible(inCandidate)) {
	        this.getMembers().add(inCandidate);
	        return true;
	    }
	    else {
	        return false;
	    }
	    
	}
    
    /**
     * @see List#add(int,java.lang.Object)
     */
	public void add(int index, Object object)
	{
	    // Unlike add(Object), this inserts without checking isEligible.
	    this.getMembers().add(index, object);
	}

	/**
	 * @see List#get(int)
	 */
	public Object get(int index)
	{
	    return this.getMembers().get(index);
	}

	/**
	 * @see List#set(int,java.lang.Object)
	 */
	public Object set(int index, Object object)
	{
		return this.getMembers().set(index, object);
	}
	
	/**
	 * Acts as the gate for add(Object) and therefore for addAll(Collection).
	 */
	public abstract boolean isEligible(Object candidate);

	/**
	 * Returns the live list itself, not a copy. sum, accumulate, average and merge add to it
	 * through this reference.
	 */
	public List getMembers()
	{
		return this.members;
	}

    /**
     * Returns the aggregationName.
     * @return String
     */
    public String getAggregationName()
    {
        return this.aggregationName;
    }
    
    /**
     * Returns the inquiryMethod.
     * @return Method
     */
    public Method getInquiryMethod()
    {
        return this.inquiryMethod;
    }
    
    
    /**
     * Hands this Range to the passivator, records the returned handle and
     * erases the attributes.
     * 
     * @return Long the persistence handle
     * @throws AggregationException 
     */
    private Long passivate()
    	throws AggregationException
    {
    	// Passivation cannot proceed without a passivator. Attributes are erased only after a
    	// successful passivate call.
    	if ( this.getPassivator() == null )
    	{
    		String err = "Null passivator object, therefore unable to passivate this Range";
    		log.log(Level.SEVERE, err);
    		throw new AggregationException(err);
    	}
    	
    	    Long handle = null;
    	try {
    		// The passivator gets this Range while it still holds all its attributes, before
    		// eraseAttributes runs.
    		handle = this.getPassivator().passivate(this);
		} catch (DralevikException qe) {
			throw new AggregationException("DralevikException", qe);
		}
    	
    	// The handle is kept on purpose: eraseAttributes does not clear it, the passivator or
    	// context.
    	this.persistenceHandle = handle;
    	this.eraseAttributes();
    	return handle;
    }
    
    /**
     * Upon passivation, try to save memory by setting all of our attributes to
     * null.
     */
    protected void eraseAttributes()
    {
    	// After this runs, members is null, so size() reports 0 and iterator() yields nothing.
    	// deferredGetterName, passivator, persistenceHandle, serializable, context and the surgeon
    	// fields are left as they are.
    	this.blueprint = null;
    	this.aggregationName = null;
    	this.aggregationType = null;
    	this.declaredNodeStructure = null;
    	this.deferredInquiryMethodName = null;
    	this.description = null;
    	this.dnNode = null;
    	this.getter = null;
    	this.inquiryMethod = null;
    	this.members = null;
    	this.subject = null;
    	this.subjectClass = null;
    	this.transformerClass = null;
    	this.transformerClassName = null;
    }
	
    
	/**
	 * Return the candidate's AOI value, obtained through the getter, for
	 * comparability.
	 */
	protected Comparable getAttributeOfInterest(Object inCandidate)
		throws AggregationException
	{
		// Callers such as getStructure depend on this throwing AggregationException on every
		// failure, so that they can fall back to a placeholder.
		Method getAOI = this.getGetter();
		if (getAOI == null) {
			String err = "no getter set, cannot read the attribute of interest of a "
				+ inCandidate.getClass().getName();
			log.log(Level.SEVERE, err);
			throw new AggregationException(err);
		}
		try {
		    // A null argument array invokes the getter with no arguments. A null return value
		    // passes the Comparable cast and is returned as null.
		    return (Comparable)getAOI.invoke(inCandidate, null);
		} catch (InvocationTargetException ex) {
			String err = "InvocationTargetException when invoking method "
				+ inCandidate.getClass().getName()
				+ "."
				+ getAOI.getName();
			// The cause is the exception thrown inside the getter itself. That is what gets
			// logged, while the wrapper is chained into the thrown exception.
			Throwable cause = ex.getCause();
			log.log(Level.SEVERE, err, cause);
		    throw new AggregationException(err, ex);
		}
		catch (IllegalArgumentException ex) {
			String err = "IllegalArgumentException when invoking method "
				+ inCandidate.getClass().getName()
				+ "."
				+ getAOI.getName();
			log.log(Level.SEVERE, err, ex);
		    throw new AggregationException(err, ex);
		}
		catch (IllegalAccessException ex) {
			String err = "IllegalArgumentException when invoking method "
				+ inCandidate.getClass().getName()
				+ "."
				+ getAOI.getName();
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		}
		catch (ClassCastException cce) {
			// Thrown when the getter returns a non-null value that does not implement Comparable.
			String err = "method "
				+ inCandidate.getClass().getName()
				+ "."
				 + getAOI.getName()
				 + " did not return a Comparable object";
			log.log(Level.SEVERE, err, cce);
			throw new AggregationException(err, cce);
		}
	}


	public void setMembers(List inNewMembers)
	{
		// The new list, or Range, is shared and not copied. Its entries are not checked with
		// isEligible.
		this.members = null;
		this.members = inNewMembers;
	}

    /**
     * Sets the aggregationName.
     * @param aggregationName The aggregationName to set
     */
    public void setAggregationName(String aggregationName)
    {
        this.aggregationName = aggregationName;
    }


    /**
     * @param inquiryMethod The inquiryMethod to set
     */
    public void setInquiryMethod(Method inquiryMethod)
    {
        this.inquiryMethod = inquiryMethod;
    }
    
    
    
    
	/**
	 * Field inquiryMethod <br> the method invoked on this Range by
	 * matches(Pattern).
	 */
	private transient Method inquiryMethod = null;

    /**
     * Nothing in this class reads or writes this flag.
     */
    private boolean deferredInquiryMethod = false;
    
	
	/**
	 * Field deferredInquiryMethodName <br> Similar to deferredGetterName:
	 * holds the inquiry method's name so that it can be resolved later and
	 * restored on deserialization.
	 */
	private String deferredInquiryMethodName = null;
	
	
	/**
	 * shallowCopy copies this value and eraseAttributes clears it.
	 */
	private String aggregationType = null;
	
	/**
	 * Stored, copied by shallowCopy and cleared by eraseAttributes. Nothing here interprets it.
	 */
	private String declaredNodeStructure = null;
	
    /**
     * Field transformerClassName <br>
     * name of the class that getTransformer() instantiates
     */
    private String transformerClassName = null;
        
    /**
     * getTransformer instantiates this class. shallowCopy does not copy it, so copies have no
     * transformer unless one is set again.
     */
    private Class transformerClass = null;
    
    
	/**
	 * prune() uses this surgeon. shallowCopy does not copy it.
	 */
	private RangeSurgeon rangeSurgeon = null;
	
	/**
	 * Set only by setRangeSurgeonName, which creates the surgeon from it straight away.
	 */
	protected Class<RangeSurgeon> surgeonClass = null;
	
	/**
	 * @see java.util.Collection#size()
	 */
	public int size()
	{
		List mems = this.getMembers();
		// A passivated or cleared Range, whose members are null, has size 0.
		return (mems == null) ? 0 : mems.size();
	}


	/**
	 * @see java.util.Collection#isEmpty()
	 */
	public boolean isEmpty()
	{
	    // Null members count as empty.
	    return (this.getMembers() == null) ? true : this.getMembers().isEmpty();
	}


	/**
	 * @see java.util.Collection#contains(java.lang.Object)
	 */
	public boolean contains(Object element)
	{
		List mems = this.getMembers();
		return (mems == null) ? false : mems.contains(element);
	}


	public Iterator iterator()
	{
		List mems = this.getMembers();
		// With null members, a NullIterator is returned so that callers can still loop.
		return (mems == null) ? new NullIterator() : mems.iterator();
	}

	/**
	 * @see java.util.Collection#toArray()
	 */
	public Object[] toArray()
	{
	    List mems = this.getMembers();
	    return (mems == null) ? new Object[0] : mems.toArray();
	}

	/**
	 * @see java.util.Collection#toArray(java.lang.Object[])
	 */
	public Object[] toArray(Object[] array)
	{
		List mems = this.getMembers();
		// The empty-list toArray keeps the usual toArray(array) contract for null members.
		return (mems == null) ? java.util.Collections.emptyList().toArray(array) : mems.toArray(array);
	}

	/**
	 * @see java.util.Collection#remove(java.lang.Object)
	 */
	public boolean remove(Object element)
	{
	    List mems = this.getMembers();
	    return (mems == null) ? false : mems.remove(element);
	}

	/**
	 * @see java.util.Collection#containsAll(java.util.Collection)
	 */
	public boolean containsAll(Collection collection)
	{
	    List mems = this.getMembers();
	    return (mems == null) ? false : mems.containsAll(collection);
	}

	/**
	 * @see java.util.List#remove(int)
	 */
	public Object remove(int index)
	{
	    List mems = this.getMembers();
		return (mems == null) ? null : mems.remove(index);
	}

	/**
	 * @see java.util.List#indexOf(java.lang.Object)
	 */
	public int indexOf(Object object)
	{
	    List mems = this.getMembers();
		return (mems == null) ? -1 : mems.indexOf(object);
	}

	/**
	 * @see java.util.List#lastIndexOf(java.lang.Object)
	 */
	public int lastIndexOf(Object object)
	{
	    List mems = this.getMembers();
		return (mems == null) ? -1 : mems.lastIndexOf(object);
	}

	/**
	 * @see java.util.List#listIterator()
	 */
	public ListIterator listIterator()
	{
	    List mems = this.getMembers();
		// Unlike iterator(), this returns null rather than an empty iterator when members is null.
		return (mems == null) ? null : mems.listIterator();
	}

	/**
	 * @see java.util.List#listIterator(int)
	 */
	public ListIterator listIterator(int index)
	{
	    List mems = this.getMembers();
		return (mems == null) ? null : mems.listIterator(index);
	}

	/**
	 * @see java.util.List#subList(int, int)
	 */
	public List subList(int fromIndex, int toIndex)
	{
	    List mems = this.getMembers();
		// Returns null when members is null. Otherwise it returns a view backed by the member
		// list.
		return (mems == null) ? null : mems.subList(fromIndex, toIndex);
	}

	/**
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	public boolean addAll(Collection collection)
	{
		// Stops at the first rejected candidate. For example, with [a, b, c] where b is
		// ineligible, a is added, false is returned, and c is never tried. An empty collection
		// returns true.
		for ( Iterator iter = collection.iterator(); iter.hasNext(); )
		{
			if ( !this.add(iter.next()) ) { return false; }
		}
		return true;
	}

	/**
	 * @see java.util.List#addAll(int, java.util.Collection)
	 */
	 public boolean addAll(int index, Collection collection)
	{
		// A null or empty collection returns false. The insert skips isEligible, like add(int,
		// Object).
		if ( collection == null || collection.size() == 0 ) return false;
		else
		{
		    List mems = this.getMembers();
			return (mems == null) ? false : mems.addAll(index, collection);
		}
	}

	/**
	 * @see java.util.Collection#removeAll(java.util.Collection)
	 */
	public boolean removeAll(Collection collection)
	{
	    List mems = this.getMembers();
		return (mems == null) ? false : mems.removeAll(collection);
	}

	/**
	 * @see java.util.Collection#retainAll(java.util.Collection)
	 */
	public boolean retainAll(Collection collection)
	{
	    List mems = this.getMembers();
		return (mems == null) ? false : mems.retainAll(collection);
	}

	/**
	 * @see java.util.Collection#clear()
	 */
	public void clear()
	{
		List mems = this.getMembers();
		if ( mems != null ) {mems.clear();}
	}

	/**
	 * Defer to the List underneath, does not care what class the List is.
	 * 
	 * @see Object#equals(java.lang.Object)
	 */
	public boolean equals(Object arg0)
	{
		// Equality depends only on the member lists. Two Ranges of different subclasses or
		// descriptions are equal if their members are equal, and two Ranges with null members are
		// equal. merge relies on this when it uses indexOf.
		if ( arg0 == null ) return false;
		if ( !( arg0 instanceof Range ) ) return false;
		
		Range rhs = (Range)arg0;
		List lhsMems = this.getMembers();
		List rhsMems = rhs.getMembers();
		if ( lhsMems == null && rhsMems == null ) return true;
		if ( lhsMems == null && rhsMems != null ) return false;
		if ( lhsMems != null && rhsMems == null ) return false;

		return lhsMems.equals(rhsMems);
	}
	
	
	/**
	 * Defer to the List underneath.
	 */
	public int hashCode() {
		List mems = this.getMembers();
		// Null members give 0, which matches equals treating two null-member Ranges as equal.
		return (mems == null) ? 0 : mems.hashCode();
    }

	/**
	 * Does this Range have members, or is it a leaf-Range?
	 */
	public abstract boolean isLeafNode();
	
	
	/**
	 * Applies this node's LHS rollup function, if its DN node has one, and
	 * then rolls up the levels below unless that function is not applied
	 * recursively.
	 * 
	 * @throws AggregationException if the rollup function cannot be found or
	 * invoked
	 * 
	 * @return A new Range tree
	 */
	public Range applyRollups()
		throws AggregationException
	{
		// The result may be a new Range from the rollup function or this Range itself. In the
		// second case the recursive step replaces this Range's own members.
		DNNode dn = this.getDnNode();
		Range answer = null;
		
		// The rollup function is applied only when the DN node exists and is flagged as having an
		// LHS rollup.
		if ( ( dn != null ) && ( dn.isLhsRollup() ) )
		{
			DNNode.AggregationFunction dnAggFunc =
				dn.getAggregationFunctionType();
			if ( dnAggFunc == null )
			{
				String err = "Internal Error -- DN is marked as having " +
					"an LHS Rollup Function, its getAggregationFunctionType()"
					+ " returned null";
				log.log(Level.SEVERE, err);
				throw new AggregationException(err);
			}
			
			Method aggFunc = dnAggFunc.getAggregationFunctionImpl();
			try {
				// The rollup implementation is invoked on this Range with no arguments and must
				// return a Range.
				answer = (Range)aggFunc.invoke(this, null);
				// A non-recursive function ends here and leaves the levels below as the function
				// produced them.
				if ( !dnAggFunc.isAppliedRecursively() ) return answer;
			}
			catch (InvocationTargetException ex)
			{
				Throwable cause = ex.getCause();
				String err = cause.getClass().getName()
					+ " when invoking 'Range."
					+ aggFunc.getName() + "()'";
				log.log(Level.SEVERE, err, cause);
				throw new AggregationException(err, cause);
			}
			catch (IllegalArgumentException cause)
			{
				String err = cause.getClass().getName()
					+ " when invoking 'Range."
					+ aggFunc.getName() + "()'";
				log.log(Level.SEVERE, err, cause);
				throw new AggregationException(err, cause);
			}
			catch (IllegalAccessException cause)
			{
				String err = cause.getClass().getName()
					+ " when invoking 'Range."
					+ aggFunc.getName() + "()'";
				log.log(Level.SEVERE, err, cause);
				throw new AggregationException(err, cause);
			}
		}
		else
		{
			// With no rollup, the answer is this Range itself, so the setMembers calls below
			// change it in place.
			answer = this;
		}
		
		// Leafness is tested on this Range, but the members come from the answer. If those members
		// are null, neither branch below applies.
		if ( !this.isLeafNode() )
		{
			List nextLevelDownList = answer.getMembers();

			// When the member list is itself a Range, that Range is rolled up as a whole.
			if ( nextLevelDownList instanceof Range )
			{
				Range nextLevelDownRange = (Range)nextLevelDownList;
				Range newNextLevelDown = nextLevelDownRange.applyRollups();
				answer.setMembers(newNextLevelDown);
			}
			else
			if ( nextLevelDownList instanceof List )
			{
				// A plain list is rebuilt element by element by rollupList.
				List newNextLevelDownList = this.rollupList(nextLevelDownList);
				answer.setMembers(newNextLevelDownList);
			}
		}
		
		return answer;
	}

	
	/**
	 * Utility method for applyRollups()
	 * 
	 * @throws AggregationException 
	 */
	public List rollupList(List sourceList)
		throws AggregationException
	{
		// Builds a new list of the same shape. Range elements are rolled up, nested Lists are
		// rebuilt recursively, and anything else is carried over by reference. For example, [R,
		// [S, x], y] becomes [R', [S', x], y].
		List newList = new ArrayList();
		for ( Iterator sourceIter = sourceList.iterator();
				sourceIter.hasNext();
		)
		{
			Object currSource = sourceIter.next();
			if ( currSource instanceof Range )
			{
				Range sourceRange = (Range)currSource;
				Range rolledUpRange = sourceRange.applyRollups();
				newList.add(rolledUpRange);
			}
			else if ( currSource instanceof List )
			{
				List subordinateSourceList = (List)currSource;
				List rolledUpSubordinate = this.rollupList(
					subordinateSourceList
				);
				newList.add(rolledUpSubordinate);
			}
			else
			{
				newList.add(currSource);
			}
		}
		
		return newList;
	}
	
	/**
	 * Returns a shallow copy of this Range whose Range members are replaced
	 * by the member lists of their own collapsed forms.
	 * 
	 * @throws AggregationException 
	 */
	public Range collapse()
		throws AggregationException
	{
		this.getMembers();
		List members = this.getMembers();
		// Nothing to flatten, so a deep copy is returned.
		if ( members == null )
		{
			String info = "members is null, therefore it's already "
				+ "\"collapsed\"";
			log.log(Level.INFO, info);
			return this.deepCopy();
		}
		
		List collapsedMembers = new ArrayList();
		Class clazz = this.getClass();
		// The copy carries this Range's settings but not its members, which are set below.
		Range collapsed = this.shallowCopy(clazz, this);
		
		for ( Iterator membersIter = members.iterator();
				membersIter.hasNext();
		)
		{
			Object uncollapsedObj = membersIter.next();
			if ( uncollapsedObj instanceof Range )
			{
				Range uncollapsedRange = (Range)uncollapsedObj;
				// Each nested Range is replaced by the member list of its own collapsed form,
				// which removes one level of Range wrapping. For example, [R1(x, y), z] becomes
				// [[x, y], z].
				Range collapsedMember = uncollapsedRange.collapse();
				List collapsedMembersMembers = collapsedMember.getMembers();
				collapsedMembers.add(collapsedMembersMembers);
			}
			else
			{
				collapsedMembers.add(uncollapsedObj);
			}
		}
		
		collapsed.setMembers(collapsedMembers);
		return collapsed;
	}
	
	/**
	 * Merges all Range members into a copy of the first one, names it after
	 * the DN node's RHS, and returns a Range holding only that result.
	 * An empty or member-less Range is returned unchanged.
	 * 
	 * @throws AggregationException 
	 */
	public Range sum()
		throws AggregationException
	{
		List membersList = this.getMembers();
		// Nothing to sum, so the Range itself is returned.
		if ( membersList == null || membersList.size() == 0 ) return this;
		
		// The first member must be a Range, otherwise this throws ClassCastException.
		Range origFirstMember = (Range)membersList.get(0);
		// The copy keeps the original first member unchanged by the merges below.
		Range mergedMembers = origFirstMember.deepCopy();
		Class clazz = this.getClass();
		Range answer = this.emptyRangeCopy(clazz, this);
		
		
		Iterator membersIter = membersList.iterator();

		// skip the first member, it is already in mergedMembers
		membersIter.next();
		
		while ( membersIter.hasNext() )
		{
			Object memberObj = membersIter.next();
			// Non-Range members are left out of the sum.
			if ( !(memberObj instanceof Range) ) continue;
			Range memberRange = (Range)memberObj;
			// Each merge returns a new Range, so mergedMembers is replaced rather than changed in
			// place.
			mergedMembers = mergedMembers.merge(memberRange);
		}

		// Needs a DN node. The name is its RHS text with each '|' changed to '+', so "a|b" becomes
		// "a+b".
		String summedAggregationName = this.getDnNode().RHS.toString().replace('|', '+');
		mergedMembers.setAggregationName(summedAggregationName);
		
		// The answer's members are replaced by a single-entry list that holds the merged Range.
		answer.setMembers(new ArrayList());
		answer.getMembers().add(mergedMembers);
		return answer;
	}
	

	public Range accumulate()
		throws AggregationException
	{
		List membersList = this.getMembers();
		// An empty Range is returned unchanged.
		if ( membersList == null || membersList.size() == 0 ) return this;
		
		// The first member is used as it is, without a copy, and becomes the first running total.
		Range accumulated = (Range)membersList.get(0);
		Iterator membersIter = membersList.iterator();

		membersIter.next();
		
		Class clazz = this.getClass();
		Range answer = this.emptyRangeCopy(clazz, this);
		answer.setMembers(new ArrayList());
		answer.getMembers().add(accumulated);
		
		while ( membersIter.hasNext() )
		{
			Object memberObj = membersIter.next();
			if ( !(memberObj instanceof Range) ) continue;
			Range memberRange = (Range)memberObj;
			// Each step merges the next member with the running total. For three Range members A,
			// B and C, the answer holds [A, B merged with A, C merged with (B merged with A)].
			// Non-Range members add no entry.
			accumulated = memberRange.merge(accumulated);
			answer.getMembers().add(accumulated);
		}
		
		return answer;
	}

	
	public Range average()
		throws AggregationException
	{
		List membersList = this.getMembers();
		// An empty Range is returned unchanged.
		if ( membersList == null || membersList.size() == 0 ) return this;
		
		Range origFirstMember = (Range)membersList.get(0);
		// The deep copy keeps the first member unchanged by the merges.
		Range mergedMembers = origFirstMember.deepCopy();
		StringBuffer summedAggregationName = new StringBuffer("AVG(");
		summedAggregationName.append
			(
				( origFirstMember.getAggregationName() == null )
				? "[NA]"
				: origFirstMember.getAggregationName()
			);
		Class clazz = this.getClass();
		Range answer = this.emptyRangeCopy(clazz, this);
		Iterator membersIter = membersList.iterator();
		membersIter.next();
		// Counts the Ranges merged, starting with the first. Skipped non-Range members do not
		// raise the count.
		int cnter = 1;
		
		while ( membersIter.hasNext() )
		{
			Object memberObj = membersIter.next();
			if ( !(memberObj instanceof Range) ) continue;
			Range memberRange = (Range)memberObj;
			summedAggregationName.append("+")
				.append(memberRange.getAggregationName());
			mergedMembers = mergedMembers.merge(memberRange);
			++cnter;
		}
		
		// For three merged members, cnter is 3 and divide(3) keeps a third of the entries in each
		// leaf. Names Q1, Q2 and Q3 give "AVG(Q1+Q2+Q3)".
		mergedMembers.divide(cnter);
		mergedMembers.setAggregationName(summedAggregationName
			.append(")").toString());
		answer.setMembers(new ArrayList());
		answer.getMembers().add(mergedMembers);
		return answer;
	}
	
	
	
	/**
	 * Lets the given RangeSurgeon operate on this Range; a null surgeon
	 * leaves this Range unaltered.
	 * 
	 * @throws AggregationException 
	 */
	public Range prune(RangeSurgeon clippers)
		throws AggregationException
	{
		// Passing no surgeon only produces a warning, and the Range comes back unchanged.
		if ( clippers == null )
		{
			String warn = "Cannot apply a null RangeSurgeon, returning unaltered Range";
			log.log(Level.WARNING, warn);
			return this;
		}
		else
		{
			// The surgeon decides the result. It may return this Range or a different one.
			return clippers.operateOn(this);
		}
		
	}
	
	/**
	 * Delegate to getRangeSurgeon()
	 */
	public Range prune()
		throws AggregationException
	{
		// Uses the surgeon from setRangeSurgeon or setRangeSurgeonName. Without one, this Range is
		// returned, and unlike prune(null) no warning is logged.
		RangeSurgeon doctor = this.getRangeSurgeon();
		
		if ( doctor == null )
		{
			return this;
		}
		else
		{
			return this.prune(doctor);
		}
	}
	
    /**
     * Returns a new Range that holds this Range's settings and the merged members. Neither input's
     * member list is changed.
     */
    public Range merge(Range otherRange)
    	throws AggregationException
    {
    	// Both Ranges must exist and have members before anything is merged.
    	if ( otherRange == null )
    	{
    		String err = "Precondition 1 failed -- Cannot merge a null Range";
    		log.log(Level.SEVERE, err);
    		throw new AggregationException(err);
    	}
    	List otherRangeMembers = otherRange.getMembers();
    	if ( otherRangeMembers == null )
    	{
    		String err = "Precondition 1.1 failed -- otherRange.getMembers() is null";
    		log.log(Level.SEVERE, err);
    		throw new AggregationException(err);
    	}
    	List myRangeMembers = this.getMembers();
    	if ( myRangeMembers == null )
    	{
    		String err = "Precondition 1.2 failed -- this.getMembers() is null";
    		log.log(Level.SEVERE, err);
    		throw new AggregationException(err);
    	}
    	
    	
    	Class thisClass = this.getClass();
    	Class otherClass = otherRange.getClass();

    	// The classes are compatible when either one is assignable from the other, so a subclass
    	// can merge with its superclass.
    	if ( ( !(thisClass.isAssignableFrom(otherClass)) )
    		&&
    		( !(otherClass.isAssignableFrom(thisClass)) )
    		&&
    		( !(thisClass.equals(otherClass)) )
    	)
    	{
    		String err = "Precondition 2 failed -- <"
    			+ thisClass.getName()
    			+ ">merge can only be applied to "
    			+ "another '" + thisClass.getName()+"' instance, but "
    			+ "you passed in a '" + otherClass.getName() + "'"; 
    		log.log(Level.SEVERE, err);
    		throw new AggregationException(err);
    	}
    	
    	otherRangeMembers.getClass();
    	myRangeMembers.getClass();

    	if ( this.getMembers() == null )
    	{
    		String err = "Precondition 3 failed -- '"
    		+ thisClass.getName()
    		+ " is a leaf node, and it must implement its own merge method, "
    		+ "which it fails to do.";
    		log.log(Level.SEVERE, err);
    		throw new AggregationException(err);
    	}

    	// The new Range gets this Range's settings and an empty member list of the same list
    	// class.
    	Range merged = this.emptyRangeCopy(thisClass, this);
    	
    	// The DN node comes from this Range unless it has none, in which case the other Range's
    	// node is used.
    	if ( this.getDnNode() == null )
    	{
    		merged.setDnNode(otherRange.getDnNode());
    	}
    	else
    	{
    		merged.setDnNode(this.getDnNode());
    	}
    	merged.setAggregationName(this.getAggregationName());
    	
    	// Plain-list members are merged element by element. Nested Ranges are matched by equals,
    	// meaning equal member lists. For example, [A, B] merged with [B2, C], where B equals B2,
    	// gives [A, B merged with B2, C].
    	if ( ! ( myRangeMembers instanceof Range ) )
    	{
    		List otherMembersList = otherRangeMembers;
    		
    		for
    		(
    				Iterator myMembersIter = myRangeMembers.iterator();
    				myMembersIter.hasNext();
    		)
    		{
    			Object currMemberObj = myMembersIter.next();
    			if ( !(currMemberObj instanceof Range) )
    			{
    				merged.getMembers().add(currMemberObj);
    				continue;
    			}
    			Range currMemberRange = (Range)currMemberObj;
    			
    			// Only the first equal Range in the other list is found and merged with this one.
    			int otherIdx = otherMembersList.indexOf(currMemberRange);
    			if ( otherIdx < 0 )
    			{
    				// A Range with no counterpart is carried over by reference.
    				merged.getMembers().add(currMemberRange);
    				continue;
    			}
    			
    			Range mergedMembers =
    				currMemberRange.merge((Range)otherMembersList.get(otherIdx));
    			
    			merged.getMembers().add(mergedMembers);
    		}
    		
    		for
    		(
    				Iterator otherMembersIter = otherMembersList.iterator();
    				otherMembersIter.hasNext();
    		)
    		{
    			// Non-Range members of the other list are always added. A plain value present in
    			// both lists therefore appears twice.
    			Object otherMemberObj = otherMembersIter.next();
    			if ( !(otherMemberObj instanceof Range) )
    			{
    				merged.getMembers().add(otherMemberObj);
    				continue;
    			}
    			
    			int thisIdx = this.getMembers().indexOf(otherMemberObj);
    			// Skips the other Ranges already merged in the first loop.
    			if ( thisIdx >= 0 ) continue;
    			
    			merged.getMembers().add(otherMemberObj);
    		}
    		
			return merged;
    	}
    	else
    	{
    		if ( otherRangeMembers instanceof ArrayList )
    		{
    			log.log(Level.WARNING, "expected a Range, found an ArrayList");
    		}
    		// When the member list is itself a Range, that Range is merged recursively. If the
    		// other side is an ArrayList, it is logged and then fails the cast.
    		merged.setMembers(((Range)myRangeMembers).merge((Range)otherRangeMembers));
    		return merged;
    	}
}
	
    
    /**
     * Divide yourself by a whole number, resulting in fewer members in each
     * of your leaves.
     * 
     * @throws AggregationException 
     */
    public void divide(int divisor)
        throws AggregationException
    {
        // Works on this Range in place and changes no copies.
        List myMembers = this.getMembers();
        
        if ( myMembers == null )
        {
            String err = "NULL members. Cannot proceed.";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
        }
        // A Range used as the member list receives the division itself.
        if ( myMembers instanceof Range )
        {
            ((Range)myMembers).divide(divisor);
        }
        else
        {
            // Only the first element is inspected. If it is a non-leaf Range, every element is
            // then cast to Range and divided.
            if
            (
                    ( myMembers.size() > 0 )
                    &&
                    ( myMembers.get(0) instanceof Range )
                    &&
                    ( ! ((Range)myMembers.get(0)).isLeafNode() )
            )
            {
                Range r;
                for ( Iterator iter = myMembers.iterator(); iter.hasNext(); )
                {
                    r = (Range)iter.next();
                    r.divide(divisor);
                }
            }
            else
            {
                // Leaf lists keep their first size/divisor entries, using integer division: 10
                // members divided by 3 keeps 3. A divisor of 0 throws ArithmeticException.
                int desiredLen = myMembers.size() / divisor;
                List newMembers = new ArrayList(desiredLen);
                newMembers.addAll(myMembers.subList(0, desiredLen));
                this.setMembers(newMembers);
            }
        }
    }
    
    
    
    public <T extends Range> T emptyRangeCopy(Class<T> factory, T it)
		throws AggregationException
    {
		// Copies the settings but not the members.
		T newT = it.shallowCopy(factory, it);
		java.util.List itsMembers = it.getMembers();
		Class itsMembersClass;
		if ( itsMembers == null )
		{
			// CopyOnWriteArrayList is used for the new member list when the source Range has none.
			itsMembersClass = CopyOnWriteArrayList.class;
		}
		else
		{
			itsMembersClass = itsMembers.getClass();
		}
		
		// The members' class needs an accessible no-argument constructor. If the member list is
		// itself a Range, shallowCopy also copies that Range's settings.
		java.util.List newMembers =
	    	   this.shallowCopy(itsMembersClass, itsMembers);
		
		newT.setMembers(newMembers);
		return newT;
    }
    
    public <T> T emptyCopy(Class<T> factory, T it)
    	throws AggregationException
    {
		try {
			// The second argument is ignored. The instance comes from the class's accessible
			// no-argument constructor, so its members are whatever that constructor sets.
			return factory.newInstance();
		} catch (InstantiationException ex) {
			String err = "InstantiationException from '" + factory.getName() + ".newInstance'";
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		} catch (IllegalAccessException ex) {
			String err = "IllegalAccessException from '" + factory.getName() + ".newInstance'";
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		}
    }
    
    public Range shallowCopy()
		throws AggregationException
	{
    	Class clazz = this.getClass();
    	// Copies into a new instance of this Range's own runtime class.
    	return this.shallowCopy(clazz, this);
	}
    
    public <T>T shallowCopy(Class<T> factory, T source)
    	throws AggregationException
	{
    	T dest = this.emptyCopy(factory, source);
    	
    	// Non-Range types, such as member list classes, come back as fresh instances with nothing
    	// copied.
    	if ( dest instanceof Range )
    	{
    		Range destRange = (Range)dest;
    		Range sourceRange = (Range)source;
    		
    		destRange.setAggregationName(sourceRange.aggregationName);
    		destRange.setAggregationType(sourceRange.aggregationType);
    		Range srcBlueprint = sourceRange.getBlueprint();
    		// Assigned to the field: a subclass's setBlueprint may build members from it.
    		destRange.blueprint =
    			(
    				( srcBlueprint == null ) 
    				? null 
    				: srcBlueprint.shallowCopy()
    			);
    		destRange.setDeclaredNodeStructure(sourceRange.declaredNodeStructure);
			destRange.setDescription(sourceRange.description);
			// setDnNode stores a clone, so the copy has its own DN node. The getter and inquiry
			// Method objects are shared.
			destRange.setDnNode(sourceRange.dnNode);
	    	destRange.setGetter(sourceRange.getGetter());
			destRange.setInquiryMethod(sourceRange.inquiryMethod);
			destRange.setPassivator(sourceRange.passivator);
			destRange.setPersistenceHandle(sourceRange.persistenceHandle);
			destRange.setSerializable(sourceRange.serializable);
			destRange.setSubject(sourceRange.subject);
			destRange.setSubjectClass(sourceRange.subjectClass);
    	}
    	
    	return dest;
	}
    
    public String getStructure(int indentLevel)
    {
    	StringBuffer answer = new StringBuffer();
    	answer.append(tabs(indentLevel) + this.getDescription() + "\n");
    	answer.append(tabs(indentLevel) + this.getClass().getName()
    		+ ":getter name:" + this.getGetter().getName() + "\n");
    	for ( Iterator memberIter = this.iterator();
    			memberIter.hasNext();
    	)
    	{
    		Object currMember = memberIter.next();
    		
    		if ( currMember instanceof Range )
    		{
    			// Nested Ranges print their own structure one tab deeper.
    			answer.append(((Range)currMember).getStructure(indentLevel+1) + "\n");
    		}
    		else
    		{
    			Object aoi = null;
    			try {
					// A leaf whose attribute cannot be read prints "<no AOI>" instead of stopping
					// the whole printout.
					aoi = this.getAttributeOfInterest(currMember);
					answer.append(tabs(indentLevel + 1) + "Leaf Node:  "
						+ currMember.getClass().getName() + ":" + aoi + "\n");
				}
				catch (AggregationException ex)
				{
					answer.append(tabs(indentLevel + 1) + "Leaf Node: "
						+ currMember.getClass().getName() + ":<no AOI>\n");
				}
    		}
    	}
    	
    	return answer.toString();
    }
    
    public void setGetterName(String inGetterName)
	    throws NoSuchMethodException
	{
	    Class subj = this.getSubject();
	    // With no subject class yet, the name is kept so that setSubjectName or readObject can
	    // resolve it later.
	    if ( subj == null )
	    {
	        this.deferredGetterName = inGetterName;
	        return;
	    }
	    Method meth = null;
	    try {
	        // Finds only public no-argument methods, including inherited ones. A missing method
	        // throws NoSuchMethodException.
	        meth = subj.getMethod(inGetterName, null);
	    }
	    catch (SecurityException ex) {
	    	String err = "SecurityException when getting method " + inGetterName;
	    	log.log(Level.SEVERE, err, ex);
	        // A SecurityException is reported to the caller as NoSuchMethodException.
	        throw new NoSuchMethodException(err);
	    }
	    this.setGetter(meth);
	}
    
	public void setInquiryMethodName(String inGetterName)
    	throws NoSuchMethodException
	{
	    // The inquiry method is looked up on this Range's runtime class, because matches invokes
	    // it on the Range itself.
	    Class subj = this.getClass();
	    	if ( subj == null )
	    {
	        this.deferredInquiryMethodName = inGetterName;
	        return;
	    }
	    Method meth = null;
	    try {
	        // Like the getter, only public no-argument methods are found.
	        meth = subj.getMethod(inGetterName, null);
	    }
	    catch (SecurityException ex) {
	    	String err = "SecurityException when getting method " + inGetterName;
	    	log.log(Level.SEVERE, err, ex);
	        throw new NoSuchMethodException(err);
	    }
	    this.setInquiryMethod(meth);
	}
    
	
    protected static final String tabs(int indentLevel)
    {
    	// An indentLevel that is negative or longer than lottaTabs makes substring throw.
    	return lottaTabs.substring(0,indentLevel);
    }
    
    public void setSubjectName(String inName)
		throws ClassNotFoundException,AggregationException
	{
		// The subject must be set before the deferred names are resolved, otherwise setGetterName
		// would just defer again. The deferred names are not cleared afterwards.
		this.setSubject(Class.forName(inName));
		
		if ( this.deferredGetterName != null )
		{
			try {
				this.setGetterName(deferredGetterName);
			} catch (NoSuchMethodException nsme) {
				String err = "Unable to find getter named "
					+ this.deferredGetterName;
				log.log(Level.SEVERE, err, nsme);
				throw new AggregationException(err, nsme);
			}
		}
		
		if ( this.deferredInquiryMethodName != null )
		{
			try {
				this.setInquiryMethodName(this.deferredInquiryMethodName);
			} catch (NoSuchMethodException nsme) {
				String err = "Unable to find inquiry method named "
					+ this.deferredInquiryMethodName;
				log.log(Level.SEVERE, err, nsme);
				throw new AggregationException(err, nsme);
			}
		}
	}
    
    
    public Object clone()
    {
        Range newRange = null;
        try {
            // Range implements Cloneable, so super.clone succeeds for it and copies every field
            // reference.
            newRange = (Range)super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            return null;
        }
        
        // The clone gets null members, so it shares no list with the original. All other
        // references stay shared.
        newRange.setMembers(null);
        return newRange;
    }
    
    /**
     * Subclasses must return a copy that sum and average can merge into without touching the
     * original.
     */
    public abstract Range deepCopy()
    	throws AggregationException;
    
    public abstract Range findMembers(Object criteria)
    	throws AggregationException;
    
    public abstract Range findDN(DN dn)
    	throws AggregationException;
    
    public boolean matches(Pattern pattern)
        throws AggregationException
    {
        // Set through setInquiryMethod, setInquiryMethodName, setSubjectName or readObject.
        Method getter = this.getInquiryMethod();
        if ( getter == null )
        {
            String err = "Inquiry Method is null";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err);
        }

        Object evaluateObj = null;
        try {
            // The inquiry method is invoked on this Range with no arguments. A null result is
            // treated as an error.
            evaluateObj = getter.invoke(this, null);
            if ( evaluateObj == null )
            {
                String err = "inquiryMethod returned null";
                log.log(Level.SEVERE, err);
                throw new AggregationException(err);
            }
        }
        catch (InvocationTargetException ex)
        {
            Throwable orig = ex.getCause();
            String err = orig.getClass().getName()
                + " when invoking inquiry method '"
                + this.getClass().getName()
                + "."
                + getter.getName()
                + "()";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err, orig);
        }
        catch (IllegalArgumentException ex)
        {
            String err = ex.getClass().getName()
                + " when invoking inquiry method '"
                + this.getClass().getName()
                + "."
                + getter.getName()
                + "()";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err, ex);
        }
        catch (IllegalAccessException ex)
        {
            String err = ex.getClass().getName()
                + " when invoking inquiry method '"
                + this.getClass().getName()
                + "."
                + getter.getName()
                + "()";
            log.log(Level.SEVERE, err);
            throw new AggregationException(err, ex);
        }

        String evaluateStr;
        if ( evaluateObj instanceof String )
        {
            evaluateStr = (String)evaluateObj;
        }
        else
        {
            // Values that are not Strings are matched through their toString text.
            evaluateStr = evaluateObj.toString();
        }

        Matcher matcher = pattern.matcher(evaluateStr);
        // matches() requires the whole text to match: the pattern "ab" does not match "abc".
        return matcher.matches();
    }    
    
    
    public void setBlueprint(Range aBlueprint)
    {
    	// Stored as given. shallowCopy gives copies a shallow copy of it.
    	this.blueprint = aBlueprint;
    }
    
    
    public void setDeclaredNodeStructure(String nodes)
    {
    	this.declaredNodeStructure = nodes;
    }
    
    
    public void setAggregationType(String aggregationType)
    {
    	this.aggregationType = aggregationType;
    }
    
    public void setTransformerClassName(String transformerClassName)
    	throws AggregationException
    {
    	// The name is stored before loading. If loading fails, the name stays set and
    	// transformerClass keeps its previous value.
    	this.transformerClassName = transformerClassName;
    	try {
			this.transformerClass = Class.forName(transformerClassName);
		} catch (ClassNotFoundException ex) {
			String err = "Unable to find a transformer class named '"
				+ transformerClassName + "'";
			log.log(Level.SEVERE, err);
			throw new AggregationException(err, ex);
		}
    }
    
    
    public void setTransformerClass(Class transformerClass)
    {
    	this.transformerClass = transformerClass;
    }
    
    public void setDnNode(DNNode inDNNode)
    {
    	// Stores a clone of the node. Passing null keeps the current node, so this setter cannot
    	// clear it.
    	if ( inDNNode != null ) this.dnNode = (DNNode)inDNNode.clone();
    }
    
    
    public void setSerializable(boolean serializable)
    {
    	this.serializable = serializable;
    }
    
    public void setPersistenceHandle(Long persistenceHandle)
    {
    	this.persistenceHandle = persistenceHandle;
    }
    
    public void setPassivator(Passivator passivator)
    {
    	this.passivator = passivator;
    }
    
    
    public void setRangeSurgeonName(String name)
    	throws AggregationException
    {
    	try {
			// The cast is unchecked. A class that is not a RangeSurgeon fails only when its
			// instance is assigned below.
			this.surgeonClass = (Class<RangeSurgeon>)Class.forName(name);
		} catch (ClassNotFoundException ex) {
			String err = "ClassNotFoundException from Class.forName(\"" + name + "\")";
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		}
    	
    	try {
			// The surgeon is created at once with the class's no-argument constructor.
			this.rangeSurgeon = this.surgeonClass.newInstance();
		} catch (IllegalAccessException ex) {
			String err = "IllegalAccessException from " + this.surgeonClass.getName()
				+ ".newInstance()";
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		} catch (InstantiationException ex) {
			String err = "InstantiationException from " + this.surgeonClass.getName()
				+ ".newInstance()";
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		}
    }
    
    public void setRangeSurgeon(RangeSurgeon rangeSurgeon)
    {
    	this.rangeSurgeon = rangeSurgeon;
    }
    
    public void setContext(Range context)
    {
    	this.context = context;
    }
    
    public Transformer getTransformer()
    	throws AggregationException
    {
    	// Set through setTransformerClassName or setTransformerClass.
    	Class xformerClass = this.getTransformerClass();
    	if ( xformerClass == null )
    	{
    		String err = "Transformer Class is null, cannot instantiate transformer";
    		log.log(Level.SEVERE, err);
    		throw new AggregationException(err);
    	}
    	
    	Transformer xformer = null;
    	try {
			// Each call creates a new transformer instance.
			xformer = (Transformer)xformerClass.newInstance();
			return xformer;
		} catch ( IllegalAccessException ex )
		{
			String err = "IllegalAccessException when trying to create a '"
				+ this.getTransformerClassName() + "' instance."; 
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		} catch (InstantiationException ex) {
			String err = "InstantiationException when trying to create a '"
				+ this.getTransformerClassName() + "' instance."; 
			log.log(Level.SEVERE, err, ex);
			throw new AggregationException(err, ex);
		}
    }
    
	/**
	 * shallowCopy assigns this field directly rather than through setBlueprint. eraseAttributes
	 * clears it.
	 */
	private Range blueprint = null;
	
    public Range getBlueprint()
    {
        return this.blueprint;
    }

	public String getDeclaredNodeStructure() {
		return this.declaredNodeStructure;
	}

	public String getAggregationType() {
		return this.aggregationType;
	}
	
	public String getTransformerClassName() {
		return this.transformerClassName;
	}
	
	public Class getTransformerClass()
	{
		return this.transformerClass;
	}
	
	public DNNode getDnNode()
	{
		// Returns the clone stored by setDnNode. Changes made to it affect this Range.
		return this.dnNode;
	}
	
	public boolean isSerializable()
	{
		return this.serializable;
	}
	
	public Long getPersistenceHandle()
	{
		// Set by passivate and carried over by shallowCopy. eraseAttributes leaves it alone.
		return this.persistenceHandle;
	}
	
	public Passivator getPassivator()
	{
		return this.passivator;
	}
	
	public RangeSurgeon getRangeSurgeon()
	{
		return this.rangeSurgeon;
	}
	

	public Range getContext()
	{
		return this.context;
	}
}
