/*
 * Holds what is known about one Java class that an XML element maps to: its class name and the
 * class resolved from it, an XML name, a Builder that supplies the factory method, target and
 * formal arguments, and a list of Attribute objects. Call setSubjectName first so there is a class
 * to resolve. Call setBuilder before any of the builder-backed getters. Equality and hashing go
 * through the resolved class, so comparing instances can itself trigger a lookup retry.
 */
package org.dralevik.monk;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassMetaData 
  implements Serializable 
{        
  /**
   * Same logger name as MonkErrorHandler, so both report to one logger.
   */
  private static final Logger log = Logger.getLogger( "org.dralevik.monk" );

    /**
     * Fully qualified name handed to Class.forName; while it stays null, getSubjectClass makes no
     * lookup and just returns the cached class.
     */
    private String subjectName = null;

    private String xmlName;
    
    private String exceptionDestinationName = null;

    public String getXmlName() {
      return xmlName;
    } // getXmlName

    public void setXmlName( String aXmlName ) {
      xmlName = aXmlName;
    } // setXmlName

    /**
     * Cached result of the lookup; stays null while the name cannot be resolved.
     */
    private Class subjectClass; 
    
    /**
     * Null until setBuilder is called; getConstructorArgNames, getFactoryMethod and
     * getFactoryMethodTarget all dereference it and throw NullPointerException before then.
     */
    private Builder builder; 

    private java.util.Collection constructorArgNames = new ArrayList();

    /**
     * Each element must be an Attribute, since getAttribute casts every element; setAttributes may
     * replace it with null, which getAttribute treats as empty.
     */
    private java.util.Collection attributes = new ArrayList();

    public Class getSubjectClass() { 
      
      // Each call retries Class.forName while the class is named and unresolved. A failed retry
      // logs at SEVERE and returns null, so callers must handle null.
      if (null == subjectClass && null != getSubjectName()) { 
       
        // Every call made while the class is unresolved logs this warning first, then either
        // succeeds or also logs at SEVERE.
        String warn = "I told you that I would try later, and I will now do so";
        log.warning( warn );
        
        // Retry the lookup that may have failed in setSubjectName
        try { 
          // On success the class is cached, so later calls skip both the lookup and the logging.
          setSubjectClass( Class.forName( getSubjectName() ) );          
        } // try
        catch (java.lang.ClassNotFoundException ex) { 

          String err = "Still unable to do forName() on '"+getSubjectName()+"'";
          log.log( Level.SEVERE, err, ex );          

          return null;
        } // catch
        
      } // if
            
      return subjectClass;
    }  // getSubjectClass  
    
    
    public void setSubjectClass( Class aSubjectClass ) { 
      subjectClass = aSubjectClass;
    } // setSubjectClass
    
    public Builder getBuilder() {      
      return builder;
    } // getBuilder
        
    public void setBuilder( Builder aBuilder ) { 
      
      builder = aBuilder;

    } // setBuilder
    
    public java.util.Collection getAttributes() {
      return attributes;
    }

    public void setAttributes( java.util.Collection aAttributes ) {
        attributes = aAttributes;
    }
    
    /**
     * Answers from the builder's formal arguments rather than from the constructorArgNames field.
     */
    public java.util.Collection getConstructorArgNames() {
      return builder.getFormalArguments();
    }    
    
    public Method getFactoryMethod() {

      return getBuilder().getFactoryMethod();
    } // getFactoryMethod
    
    
    public Object getFactoryMethodTarget() { 
      return getBuilder().getTarget();
    } // getFactoryMethodTarget
    

    public void setSubjectName(String inName ) { 
      subjectName = inName;
      
      // Resolve the class eagerly; on failure getSubjectClass tries again
      try { 
        // The name is stored before this lookup, so a failed lookup still leaves it for later
        // retries; a null name makes Class.forName throw NullPointerException, which is not caught
        // here.
        setSubjectClass( java.lang.Class.forName( inName ) );
      } // try
      catch (java.lang.ClassNotFoundException CNFE) { 
          
        String fatal = "ClassNotFoundException when performing Class.forName() on '"+inName+"'.  Will try again later.";
        log.log( Level.SEVERE, fatal, CNFE );
      } // catch
      
    } // setSubjectName

    
    public String getSubjectName() { 
      return subjectName;
    } // getSubjectName
    
    public void setConstructorArgNames(java.util.Collection aConstructorArgNames) {
        constructorArgNames = aConstructorArgNames;
    } // setConstructorArgNames


    public String getExceptionDestinationName() {
      return exceptionDestinationName;
    }
      
    public void setExceptionDestinationName(String inValue) {
      exceptionDestinationName = inValue;
    }
     
    /**
     * Two instances with no resolvable class compare equal. For example, two that were both named
     * after a missing class are equal, and each such comparison retries both lookups and logs
     * again.
     */
    public boolean equals( Object inOther ) {        
        
      if (inOther instanceof ClassMetaData) {
        
        ClassMetaData that = (ClassMetaData) inOther;
        
        Class thisClass = this.getSubjectClass();
        Class thatClass = that.getSubjectClass();
        
        if ((thisClass == null) && (thatClass == null)) {
          return true;
        }
        
        if ((thisClass == null) && (thatClass != null)) {
          return false;
        }
        
        if ((thisClass != null) && (thatClass == null)) {
          return false;
        }
        
        return thisClass.equals( thatClass );
      } // if 
            
      return false;
    } // equals
  
  /**
   * Matches equals: every instance whose class is unresolved hashes to 0, as equals treats all of
   * them as equal.
   */
  public int hashCode() {
    
    Class thisClass = this.getSubjectClass();
    
    if (thisClass == null) {
      return 0;
    }
        
    return thisClass.hashCode();        
  } // hashCode
  
      
    /**
     * Linear scan that returns the first attribute whose XML name matches exactly, so with
     * duplicate names the earliest one wins; attributes with a null XML name are skipped, and a
     * null name or an empty list gives null.
     */
    public Attribute getAttribute(String inAttributeName) {
        if (inAttributeName == null) {
            return null;
        }

        java.util.Collection attrs = this.getAttributes();

        if (attrs == null || attrs.size() == 0) {
            return null;
        }

        Iterator attrIter = attrs.iterator();

        while (attrIter.hasNext()) {

            Attribute currAttr = (Attribute) attrIter.next();
            
            String currAttrName = currAttr.getXmlName();
            if ((currAttrName != null) && (currAttrName.equals(inAttributeName))) {
                return currAttr;
            }
        }

        return null;
    } // getAttribute

} // ClassMetaData
