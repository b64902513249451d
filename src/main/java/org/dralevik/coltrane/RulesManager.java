/*
 * Loads rule sets once, at construction, from an XML resource that Monk parses using a blueprints
 * file, and maps each target class to its rule list. fire runs the rules registered for the exact
 * runtime class of a context object. fireByAttributeName runs rules found in a separate map under
 * an attribute and class name pair. Both collect child results under one RulesResults and stop at
 * the first fatal result. The constructor fills only the class map, so the attribute and operation
 * maps start empty and change only through their setters.
 */
package org.dralevik.coltrane;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;

public abstract class RulesManager
{
  private static final Logger log = Logger.getLogger("org.dralevik.coltrane");
  
  /**
   * Keyed by Class objects loaded in the constructor; a later rule set for the same class replaces
   * the earlier list.
   */
  private Map<Class, Collection<Rule>> rules = new HashMap<Class, Collection<Rule>>();
  private Map attributeRules = new HashMap();
  private Map operationRules = new HashMap();

  
  /**
   * Private, so a subclass must supply a rules file name.
   */
  private RulesManager()
  {
    
  }
  
  
  protected RulesManager(String rulesBaseFileName) throws IllegalStateException
  {
    InputStream myRulesBase = null;
    InputStream coltraneBlueprintsStream = null;
    String blueprintsFileName = "coltrane-blueprints.xml";

    try
    {
      Class thisClass = this.getClass();

      // Resolved against the concrete subclass, so a relative name is found in that subclass's
      // package, while the blueprints file is found next to RulesManager.
      myRulesBase = thisClass.getResourceAsStream(rulesBaseFileName);
      coltraneBlueprintsStream = RulesManager.class.getResourceAsStream(blueprintsFileName);
      if(coltraneBlueprintsStream == null)
      {
        String err = "Unable to find file \"" + blueprintsFileName + "\" within the jar/zip/directory" +
          " containing the \"" + thisClass.getName() + "\" class.";

        log.log(Level.SEVERE, err);
        
        throw new IllegalStateException(err);
      }
      
      Monk monk = Monk.createMonk(coltraneBlueprintsStream);
      Collection<RuleSet> ruleSets = (Collection<RuleSet>)monk.create(myRulesBase);

      // register each class rule set under its target class; any other kind
      // of rule set is rejected
      for (RuleSet currSet : ruleSets)
      {
        // The cast comes before the type check, so every rule set's target must be a String.
        String targetName = (String)currSet.getTarget();
        
        if (currSet instanceof ClassRuleSet)
        {
          Collection<Rule> currRules = currSet.getRules();

          try
          {
            // A class that cannot be loaded stops construction with an IllegalStateException
            // carrying the cause.
            Class target = Class.forName(targetName);

            rules.put(target, currRules);
          }
          catch (ClassNotFoundException CNFE)
          {
            String err = "unable to load class \"" + targetName + "\"";

            log.log(Level.SEVERE, err, CNFE);
            
            throw new IllegalStateException(err, CNFE);          
          }
        }///end: if ClassRuleSet
        else
        {
          String err = "RulesManager does not currently support rules targeted towards " + targetName;
          
          log.log(Level.SEVERE, err);
          
          throw new IllegalStateException(err);          
        }
      }///end: for
    }
      catch (MonkException e)
    {
      String err = "MonkException in <init>";

      log.log(Level.SEVERE, err, e);
      
      throw new IllegalStateException(err, e);
    }
    finally
    {
      // Both streams are closed whether construction succeeds or throws, and close failures are
      // ignored.
      if (myRulesBase != null)
      {
        try
        {
          myRulesBase.close();
        }
        catch (Throwable t)
        {
          // ignore close failures
        }
      }

      if (coltraneBlueprintsStream != null)
      {
        try
        {
          coltraneBlueprintsStream.close();
        }
        catch (Throwable t)
        {
          // ignore close failures
        }
      }
    }
  }

  
  public Map getRules()
  {
    return rules;
  }
  public void setRules(Map aRules)
  {
    rules = aRules;
  }
  
  
  public Map getAttributeRules()
  {
    return attributeRules;
  }
  public void setAttributeRules(Map aAttributeRules)
  {
    attributeRules = aAttributeRules;
  }
  
  
  public Map getOperationRules()
  {
    return operationRules;
  }
  public void setOperationRules(Map aOperationRules)
  {
    operationRules = aOperationRules;
  }
  
  public RulesResults fire(Object inContext) throws RulesException
  {
    if (inContext == null)
    {
      throw new RulesException("RulesManager.fire:  Error:  inContext is null");
    }

    RulesResults myResults = new RulesResults();
    
    // rules are keyed by the class of the context object
    Class contextClass = inContext.getClass();
    // This is a plain map lookup, so rules registered for a superclass or interface are not found
    // for a subclass instance.
    Collection pertinentRules = getRules(contextClass);

    if (pertinentRules != null)
    {
      for (Iterator rulesIter = pertinentRules.iterator(); rulesIter.hasNext(); )
      {
        Rule currRule = (Rule)rulesIter.next();
        RulesResults currResults = currRule.fire(inContext);
        // Added directly to the children list, so the child's parent link is not set, unlike
        // RulesResults.addChild.
        myResults.getChildren().add(currResults);

        // A fatal result ends the run: later rules are not fired. This method never sets the
        // failed flag on the returned results, so callers use isValid to detect failed children.
        if (currResults.isFatal())
        {
          myResults.setFatal(true);
          return myResults;
        } 
      }///end: for (each rule)
    }

    myResults.setFatal(false);
    return myResults;
  }

  
  public Collection getRules(Class inClass)
  {
    if (inClass == null)
    {
      return null;
    } 

    return (Collection)getRules().get(inClass);
  }

  
  public RulesResults fireByAttributeName(String inAttributeName, String inClassName, Object inAttributeValue) throws RulesException
  {
    if(inAttributeName == null)
    {
      throw new RulesException("RulesManager.fireByAttributeName:  Error:  inAttributeName is null");
    }

    if(inClassName == null)
    {
      throw new RulesException("RulesManager.fireByAttributeName:  Error:  inClassName is null");
    }

    RulesResults myResults = new RulesResults();
    Collection pertinentRules = getRulesForAttributeByName(inAttributeName, inClassName);

    if(pertinentRules != null)
    {
      for(Iterator rulesIter = pertinentRules.iterator(); rulesIter.hasNext(); )
      {
        Rule currRule = (Rule)rulesIter.next();
        // Rules here get the attribute value, not the owning object, as their context.
        RulesResults currResults = currRule.fire(inAttributeValue);
        myResults.getChildren().add(currResults);

        if(currResults.isFatal())
        {
          myResults.setFatal(true);
          return myResults;
        } 
      }///end: for (each rule)
    }

    myResults.setFatal(false);
    return myResults;
  }

  
  // not implemented, always returns null
  public RulesResults fireByOperation(Method inOperation) throws RulesException
  {
    return null;
  }

  
  // not implemented, always returns null
  public RulesResults fireByAttribute(Field inAttribute) throws RulesException
  {
    return null;
  }

  
  public Collection getRulesForAttributeByName(String inAttributeName, String inClassName)
  {
    if (inAttributeName == null)
    {
      return null;
    }

    if(inClassName == null)
    {
      return null;
    }

    // A fresh key finds the stored entry because AttributeName compares and hashes by its two
    // strings.
    RulesManager.AttributeName key = new RulesManager.AttributeName(inAttributeName, inClassName);
    
    return (Collection)getAttributeRules().get(key);
  }

  
  // key for attribute rules: attribute name plus owning class name
  public class AttributeName
  {
    private String attributeName;
    private String className;
    
    
    public AttributeName(String inAttributeName, String inClassName)
    {      
      attributeName = inAttributeName;
      className = inClassName;
    }
    
    
    public String getAttributeName()
    {
      return attributeName;
    }
    
    
    /**
     * Renaming a key after it is stored in a map changes its hash, and lookups can then no longer
     * find the entry.
     */
    public void setAttributeName(String aAttributeName)
    {
      attributeName = aAttributeName;
    }
    
    
    public String getClassName()
    {
      return className;
    }
    
    
    public void setClassName(String aClassName)
    {
      className = aClassName;
    }
    
    
    @Override
    public boolean equals(Object inRHS)
    {
      try
      {
        // An argument of any other type fails the cast and compares unequal.
        AttributeName rhs = (AttributeName)inRHS;

        if (this.getAttributeName().equals(rhs.getAttributeName()) &&
            this.getClassName().equals(rhs.getClassName()))
        {
          return true;
        }
        
        return false;
      }
      catch (ClassCastException cce)
      {
        return false;
      }
    }
    
    
    @Override
    public int hashCode()
    {
      // XOR of the two string hashes, so equal keys always give equal hashes.
      return this.getAttributeName().hashCode() ^ this.getClassName().hashCode();
    }
  }///end: inner class AttributeName
}
