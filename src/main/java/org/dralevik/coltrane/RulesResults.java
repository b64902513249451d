package org.dralevik.coltrane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Records the outcome of firing a rule as one node in a tree. Each node holds failed and fatal
 * flags, messages, an optional target label and the deciding rule, plus child results and a parent
 * link. RuleSet and RulesManager build the tree, and toString and isValid walk it recursively.
 */
public class RulesResults<T, RuleType>
{
  private T context = null;
  public T getContext()
  {
    return context;
  }
  public void setContext(T newContext)
  {
    this.context = newContext;
  }
  
  
  private RuleType rule = null;
  private boolean fatal = false;
  private Collection messages = new ArrayList();
  private boolean failed = false;
  private String target = null;
  private Collection children = new ArrayList();
  private RulesResults parent;

  
  public RulesResults()
  {
    
  }

  public boolean getFatal()
  {
    return fatal;
  }
  public void setFatal(boolean aFatal)
  {
    fatal = aFatal;
  }

  public Collection getMessages()
  {
    return messages;
  }
  public void setMessages(Collection aMessages)
  {
    messages = aMessages;
  }

  public boolean getFailed()
  {
    return failed;
  }
  public void setFailed(boolean aFailed)
  {
    failed = aFailed;
  }

  public String getTarget()
  {
    return target;
  }
  public void setTarget(String aTarget)
  {
    target = aTarget;
  }

  public Collection getChildren()
  {
    return children;
  }
  public void setChildren(Collection aChildren)
  {
    children = aChildren;
  }
  /**
   * Sets the back link before adding; this is the only shown place where parent is kept in step
   * with children.
   */
  public void addChild(RulesResults newKid)
  {
    newKid.setParent(this);
    
    this.getChildren().add(newKid);
  }

  public RulesResults getParent()
  {
    return parent;
  }
  public void setParent(RulesResults aParent)
  {
    parent = aParent;
  }
  
  
  public void setRule(RuleType rule)
  {
    this.rule  = rule;
  }
  
  
  public boolean isFatal()
  {
    return getFatal();
  }

  
  public RuleType getRule()
  {
    return rule;
  } 

  
  public void addMessage(String inMessage)
  {
    this.getMessages().add(inMessage);
  }

  
  @Override
  public String toString()
  {
    StringBuffer answer = new StringBuffer();

    if (getFailed())
    {
      // Only failed nodes print a line; a passing node contributes just its children's text.
      answer.append(((getTarget() == null) ? "<no Row ID>" : getTarget()) + ":Failed?  " + getFailed() + ":Fatal?  " +  isFatal() + ":");
      
      if ((getMessages() == null) || (getMessages().size() == 0))
      {
        answer.append("Messages:  None");
      }
      else
      {
        for (Iterator msgIter = getMessages().iterator(); msgIter.hasNext(); )
        {
          String currMsg = (String)msgIter.next();
          // Each message is cast to String and ends with a newline, so only strings may be added
          // as messages.
          answer.append(currMsg + "\n");
        }      
      }
      
      answer.append("\n");
    }

    if (getChildren() != null && getChildren().size() > 0)
    {
      for (Iterator childIter = getChildren().iterator(); childIter.hasNext(); )
      {
        RulesResults currChild = (RulesResults)childIter.next();
        answer.append(currChild.toString());
      }
    }

    return answer.toString();
  }

  
  /**
   * True only when neither this node nor any descendant has failed; fatal is ignored. For example,
   * a passing set whose second child failed gives false.
   */
  public boolean isValid()
  {
    boolean returnStatus = true;

    if (getFailed())
    {
      returnStatus = false;
    }
    else if (getChildren() != null && getChildren().size() > 0)
    {
      for (Iterator childIter = getChildren().iterator(); childIter.hasNext(); )
      {
        RulesResults currChild = (RulesResults)childIter.next();
        // Stops at the first failing child, since the answer cannot become true again.
        returnStatus &= currChild.isValid();

        if (!returnStatus)
        {
          break;
        }
      }
    }

    return returnStatus;
  }
}
