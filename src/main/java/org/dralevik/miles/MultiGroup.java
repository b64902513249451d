package org.dralevik.miles;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * - Enables grouping by outside objects by finding a getter that
 *   returns a collection of objects for every given object
 */

public class MultiGroup extends Group {

  private static final Logger log = Logger.getLogger("org.dralevik.miles");

 
  /**
   * @return the Class representing elements in the getter-returned collection 
   */
  public Class getCollectionMembersClass() {
    return this.collectionMembersClass;
  }
    
  /**
   * @param newValue - defines the Class to be the elements of the collection retrieved by the collection Getter Method.
   */
  public void setCollectionMembersClass(Class newValue) {
    this.collectionMembersClass = newValue;
  }
  

  /**
   * Method used to pull a collection from objects being added to the aggregation.
   */
  public Method getCollectionGetter() {
    return collectionGetter;
  }
    
  public String getCollectionGetterName() {
    return this.collectionGetterName;
  }

  /**
   * @return String name of the class used for elements inside the collection acquired with getCollectionGetter(). 
   */
  public String getCollectionMembersClassName() {
    return collectionMembersClassName;
  }
  
  /**
   * When something is added to this Group Range, a getter is invoked that returns a collection.
   * The BasicAggregation operator then goes through each item inside the collection to process it against Subordinate Ranges.<br>
   * <b>NB:</b> This provides a different interpretation of mapping BasicAggregation instance against their subject classes; 
   * in this case, the method name should be documented as "the name of a 'collection getter method' 
   * belonging to my subject class X, which returns a collection over class Y."  Here's an example, with classes TXN and SKU: 
   * <code>this.setMethodName("getSKUs"); // a method named "getSKUs" returns a collection of SKUs belonging to a TXN
   * SpawnerRange sr = new SpawnerRange();
   * sr.setSubjectClass("TXN");
   * this.setSubject(sr);
   * this.setSubjectClass("SKU");</code>
   */
  public void setCollectionGetter(Method inCollectionGetter) {
    this.collectionGetter = inCollectionGetter;
  }
  
  public void setCollectionGetterName(String collectionGetterName) {
	  // Without a subject, the name is only remembered. setCollectionMembersClassName replays it
	  // after loading the members class, so these two setters may be called in either order.
	  if (this.getSubject() == null) {
      this.deferredCollectionGetter = collectionGetterName;
      return;
    }

    this.collectionGetterName = collectionGetterName;
      
    // The getter belongs to the subject class, on whose objects add() invokes it.
    Class subjClass = this.getSubject();

    try {
      // A null parameter-type array selects the public no-argument method of that name.
      this.collectionGetter = subjClass.getMethod(collectionGetterName, (Class[]) null);
    } catch (SecurityException ex) {
      // Both lookup failures become IllegalStateException, so a bad getter name fails while
      // configuring rather than on the first add.
      String err =  "SecurityException from "
             + subjClass.getName() + "." + collectionGetterName + "()";

      log.log(Level.SEVERE, err, ex);
      throw new IllegalStateException(err, ex);
    } catch (NoSuchMethodException ex) {
      String err =  "NoSuchMethodException from "
             + subjClass.getName() + "." + collectionGetterName + "()";

      log.log(Level.SEVERE, err, ex);
      throw new IllegalStateException(err, ex);
    } // end try/catch block

  }
  
  /**
   * Stores the collection members class in preparation for use by BasicAggregation instances.
   * This is a helper method designed to be called from an XML element.
   * @param inName - name of the class of the elements in the getter-returned collection 
   */
  public void setCollectionMembersClassName(String inName) {
    this.collectionMembersClassName = inName;

    try {
      // An unknown class name fails immediately with IllegalStateException. The name field has
      // already been overwritten by then.
      this.collectionMembersClass = Class.forName(this.collectionMembersClassName);
    } catch (ClassNotFoundException ex) {
      String err = "ClassNotFoundException when trying to load collection members class named '"
             + inName + "'";

      log.log(Level.SEVERE, err, ex);
      throw new IllegalStateException(err, ex);
    } // end try/catch block
    
    // deferredCollectionGetter is never cleared, so every later call repeats the getter lookup. If
    // there is still no subject, it simply defers again.
    if (this.deferredCollectionGetter != null) {
      this.setCollectionGetterName(this.deferredCollectionGetter);
    } // end if
  } // end setCollectionMembersClassName method
  
  
  /**
   * Adds the subject class to this object's attribute aggregation and calls the
   * collection getter to extract a collection of objects from subject.
   * Those objects are then dispatched to subordinate classes to be processed.
   * @param subject - the object to be aggregated
   */
  public boolean add(Object subject) {
    // Null subjects are rejected before any reflection is attempted.
    if (subject == null) {
    	String warn = "Unable to process null subjects";
  	  log.log(Level.WARNING, warn);
      return false;
    } // end if

    // Get the collection using a getter we acquired using reflection
    Method getCollection = this.getCollectionGetter();

    // Safely prepare the rawCollection object for collection argument construction
    Object rawCollection = null;
    try {
	    // The getter is invoked with no arguments on the subject itself.
	    rawCollection = getCollection.invoke(subject, (Object[]) null);
    	
    } catch (InvocationTargetException ex) {
    	Throwable cause = ex.getCause();
    	String err = "InvocationTargetException when invoking method '"
	       + subject.getClass().getName() + "." + getCollection.getName() + "'";
      log.log(Level.SEVERE, err, cause);
      return false;

    } catch (IllegalArgumentException cause) {
    	String err = "IllegalArgumentException when invoking method '"
	       + subject.getClass().getName() + "." + getCollection.getName() + "'";
      log.log(Level.SEVERE, err, cause);
      return false;
      
    } catch (IllegalAccessException cause) {
    	String err = "IllegalAccessException when invoking method '"
	       + subject.getClass().getName() + "." + getCollection.getName() + "'";
      log.log(Level.SEVERE, err, cause);
      return false;
      
    } // end try/catch block
    
    // Normalize the result into an array; it could be a Collection or an array
    Object[] thingsToProcess = (Object[]) null;
    int thingsCount = 0;

    // A Collection is copied into an array of exactly its size, so toArray fills that array in
    // place. An Object[] is used directly. Any other type throws IllegalStateException.
    if (rawCollection instanceof Collection) {
      Collection lessRawCollection = (Collection) rawCollection;
      
      thingsCount = lessRawCollection.size();
      thingsToProcess = new Object[thingsCount];
      lessRawCollection.toArray(thingsToProcess);
    } else {
      if (rawCollection.getClass().isArray()) {
        thingsToProcess = (Object[]) rawCollection;
        thingsCount = thingsToProcess.length;
      } else {
      	String err = "expected a Collection "
	       + "or an array, found a '" + rawCollection.getClass().getName() + "'";
       	log.log(Level.WARNING, err);
	throw new IllegalStateException(err);
      } // end if...else
    } // end if...else
    
    for (Object ooi : thingsToProcess) {
      // convert the collection element into a PrimaryKey
      PrimaryKey candidatePK = null;

      try {
        // Each element is keyed by the configured primary key columns. A key that cannot be built
        // stops processing and returns false.
        candidatePK = new PrimaryKey(ooi, this.getPrimaryKeyColumns());     
      } catch (AggregationException ex1) {
        String err = "Aggregation exception when trying to construct a PK["
        	   + this.getPrimaryKeyColumns() + "]"; 
      	log.log(Level.WARNING, err);
      	return false;
      } // end try/catch block

      Object rangeObj = null;

      // Only dispatch when groups exist
      if (this.getGroups() != null) {
        // Groups are keyed by PrimaryKey, so elements with equal keys reach the same subordinate
        // range.
        rangeObj = this.getGroups().get(candidatePK);

        Range subordinates = (Range)rangeObj;

        if (subordinates == null) {
          // A missing group is created from a blueprint clone and stored under its key. Later
          // subjects with that key then reuse it.
          subordinates = (Range) this.getBlueprint().clone();

          // "Lazy" init of the subordinates...
          if (this.getGroups() != null) {
            this.getGroups().put(candidatePK, subordinates);
          } // end if
        } // end if

        // The whole subject is passed on, not the element. The element only chooses which group
        // receives it.
        subordinates.add(subject);
      } // end if
    } // end for
	// Reached once every element has been dispatched, or when there is no groups map.
	return true;
  } // end add 

  /** Instance Variables: Collection-Getter Reflection */
  private Class collectionMembersClass = null;
  private String collectionMembersClassName = null;

  private Method collectionGetter = null;
  private String deferredCollectionGetter = null;
  private String collectionGetterName = null;
} // end class MultiGroup
