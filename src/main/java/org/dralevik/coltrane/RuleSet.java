/*
 * Combines rules into one composite rule: fire runs them in order on one context and adds each
 * result as a child of one RulesResults. The set type, fixed at construction, decides when the
 * loop stops and how the combined failed flag is set.
 */
package org.dralevik.coltrane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleSet<T, ConsequenceType, RuleType extends Rule> extends Rule<T, ConsequenceType>
{
  private static final Logger log = Logger.getLogger("org.dralevik.coltrane");
  
  /**
   * The no-argument constructor leaves this at stopping on the first success.
   */
  private int setType = EVALUATE_UNTIL_ONE_SUCCEEDS;
  public static final int EVALUATE_UNTIL_ONE_SUCCEEDS = 0;
  public static final int EVALUATE_UNTIL_ONE_FAILS = 1;
  public static final int EVALUATE_ALL_ALWAYS = 2;

  /**
   * Kept as an Object, but RulesManager casts it to a String class name.
   */
  private Object target;
  private Collection<RuleType> rules = new ArrayList<RuleType>();

  
  public RuleSet()
  {
    
  }
  
  
  /**
   * Any value outside the three constants is logged and rejected, so setType only ever holds 0, 1
   * or 2.
   */
  public RuleSet(int behavior)
  {
    // ensure that the behavior is understandable
    if ((behavior != EVALUATE_UNTIL_ONE_SUCCEEDS) &&
        (behavior != EVALUATE_UNTIL_ONE_FAILS) &&
        (behavior != EVALUATE_ALL_ALWAYS))
    {
      String err = "Unknown rule set behavior type \"" + behavior + "\".  " +
        "Acceptable values are \"" + EVALUATE_UNTIL_ONE_SUCCEEDS + " (stop " +
        "evaluating rules as soon as one succeeds), " + EVALUATE_UNTIL_ONE_FAILS +
        " (stop evaluating rules as soon as one fails), and " +
        EVALUATE_ALL_ALWAYS + " (always evaluate all of the rules, regardless of " +
        "the success or failure of any one rule).";

      log.log(Level.SEVERE, err);
      
      throw new IllegalStateException(err);
    }
      
    setType = behavior;
  }


  @Override
  public RulesResults fire(T context)
  {
    RulesResults inToto = new RulesResults();
    Collection<RuleType> myRules = getRules();

    // An empty or null list fails without being fatal, so a caller that stops on fatal results
    // keeps going.
    if ((myRules == null) || (myRules.size() == 0))
    {
      inToto.addMessage("No rules defined");
      
      inToto.setFailed(true);
      inToto.setFatal(false);
      
      return inToto;
    }
    else
    {
      boolean atLeastOneSucceeded = false;

      for (Rule rule : myRules)
      {
        RulesResults result = rule.fire(context);

        inToto.addChild(result);

        // The child is added before this check, so the failing result stays in the tree after the
        // early return.
        if (result.getFailed() && (setType == EVALUATE_UNTIL_ONE_FAILS))
        {
          inToto.setFailed(true);
          return inToto;
        }
        
        if (!result.getFailed())
        {
          atLeastOneSucceeded = true;
          
          if (setType == EVALUATE_UNTIL_ONE_SUCCEEDS)
          {
            inToto.setFailed(false);
            inToto.setRule(result.getRule());
            return inToto;
          }
        }
      }


      // After a full pass, only the stop-at-success mode can report failure. If rules A and B both
      // fail, this mode gives failed true, while evaluate-all gives false and leaves the failures
      // in the children.
      if ((setType == EVALUATE_UNTIL_ONE_SUCCEEDS) && !atLeastOneSucceeded)
      {
        inToto.setFailed(true);
        inToto.addMessage("No Rules Succeeded");
      }
      else
      {
        inToto.setFailed(false);
      }

      return inToto;
    }
  }

  public Object getTarget()
  {
    return target;
  }

  public void setTarget(Object aTarget)
  {
    target = aTarget;
  }

  public Collection<RuleType> getRules()
  {
    return rules;
  }

  public void setRules(Collection<RuleType> aRules)
  {
    rules = aRules;
  }
  
  
  // a rule set has no single rule of its own
  public Rule getRule()
  {
    return null;
  }
  

  // same as addRule
  public void setRule(RuleType inRule)
  {
    // Adds rather than replaces, so each call grows the list.
    getRules().add(inRule);    
  }
  
  public void addRule(RuleType inRule)
  {
    getRules().add(inRule);    
  }
}
