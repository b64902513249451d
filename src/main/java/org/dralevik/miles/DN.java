package org.dralevik.miles;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Concrete class to hold a distinguished name. The distinguished name (which may look like
 * one) is actually not a 'real' distinguished name as you may get from an LDAP server or from JNDI.
 * Instead it is the textual representation of the path of the aggregation types from the top of
 * the aggregation (the subject class) to the node at which some aggregation ends, such as counters.
 *
 * The instance of class DN consists of a queue of DNNode objects, each of which represents one segment of the
 * DN string. Take for example the DN string
 * pcf=PAGEFLOW,uri=http://host.example/foobar,transaction=PAGEVIEW,day=21-12-2000. This DN string would
 * consist of a queue with four elements, consisting of the following DNNode objects:
 * 1.) pcf=PAGEFLOW
 * 2.) uri=http://host.example/foobar
 * 3.) transaction=PAGEVIEW
 * 4.) day=21-12-2000
 *
 * The RHS of a DNNode can contain '|' to separate multiple values for one group level,
 * for instance country=US|CA|Germany.
 */
public class DN implements Serializable, Cloneable
{
private DNNode lnkDNNode;
private static final Logger  log = Logger.getLogger("org.dralevik.miles");
private       Queue<DNNode<String, String>> nodes = new LinkedList();
/**
 * Joins only the left-hand sides with commas and no trailing comma; the class example gives
 * "pcf,uri,transaction,day".
 */
public String getNodeStructure()
 {
 int         nodeIdx = 0;
 StringBuffer answer = new StringBuffer();
 for (DNNode<String, String> node: nodes)
   {
   String lhs = node.LHS;
   answer.append(lhs);
   if (++nodeIdx < nodes.size())
     answer.append(',');
   }
 return(answer.toString());
 }
/**
 * Used only by clone, which fills the queue itself.
 */
private DN() { super(); }
/**
 * This is the really valid constructor. The string is
 * passed in with the syntax of
 * t1=V1,t2=V2,t3=V3,...,tn=Vn
 * Each token will be broken up into a queue. This can be accessed like any other queue.
 * @param stringDN <code>String</code> representation of a distinguished name to not be confused
 * with a real directory service distinguished name
 */
public DN(String stringDN) throws AggregationException
  {
  // A null or empty string gives a DN with no nodes; this is logged as a warning, not rejected.
  if (null == stringDN || stringDN.length() == 0)
    {
    String err = "Creating an empty DN from your null/empty string";
    log.log(Level.WARNING, err);
    return;
    }
  // A comma always ends a segment, so no value can contain one; StringTokenizer skips empty
  // segments such as those from ",,".
  StringTokenizer st = new StringTokenizer(stringDN, ",");
  while (st.hasMoreTokens())
    {
    String currToken = st.nextToken();
    // Only the first '=' splits a segment, so "a=b=c" gives LHS "a" and RHS "b=c".
    int eqPos = currToken.indexOf("=");
    if (eqPos < 0)
      {
      String err = "Syntax error in DN '" + stringDN + "' -- missing '='";
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
      }
    if (eqPos == 0)
      {
      String err = "Syntax error in DN '" + stringDN + "' -- missing LHS (subject Class)";
      log.log(Level.SEVERE, err);
      throw new AggregationException(err);
      }
    // Both sides are trimmed, and an empty value such as "day=" is accepted.
    String subjectClass = currToken.substring(0, eqPos).trim();
    String subjectValue = currToken.substring(eqPos + 1).trim();
    DNNode<String, String>  newNode = new DNNode<String, String>(subjectClass, subjectValue);
    this.nodes.add(newNode);
    }
  }
/**
 * Week, month and year map to "day".
 */
private static Map<String, String> rollupTokens = new HashMap(); // key is the token, value is what we will ultimately generate the data for
static {
  rollupTokens.put("week",  "day");
  rollupTokens.put("month", "day");
  rollupTokens.put("year",  "day");
  }
/**
 * Tokens without a rollup pass through unchanged: "week" gives "day", "uri" gives "uri".
 */
public static String translateRollupToken(String token)
  {
  String rollUpToken = rollupTokens.get(token);
  if (null == rollUpToken)
    return token;
  return rollUpToken;
  }
public static boolean isRollupToken(String token)
  {
  String rollupToken = rollupTokens.get(token);
  return rollupToken != null;
  }
public Queue<DNNode<String, String>> getNodes()
  {
  return this.nodes;
  }
public boolean offer(DNNode<String, String> object)
  {
  return nodes.offer(object);
  }
public DNNode<String, String> poll() { return nodes.poll(); }
/**
 * Removes the first node
 */
public DNNode<String, String>  remove() { return getNodes().remove(); }
/**
 * Looks at first node
 */
public DNNode<String, String> peek() { return getNodes().peek(); }
/**
 * Grabs the first node
 */
public DNNode<String, String> element() { return getNodes().element(); }
/**
 * Tests whether the LHS is a member of the RHS
 */
public static boolean in(String lhs, DNNode<String, String>rhs)
  {
  // Exact, case-sensitive match against each '|' value: "CA" is in country=US|CA|Germany, "ca" is
  // not.
  String membershipTest = rhs.RHS;
  StringTokenizer st = new StringTokenizer(membershipTest, "|");
  while (st.hasMoreTokens())
    {
    String currMembershipTest = st.nextToken();
    if (currMembershipTest.equals(lhs))
      return(true);
    }
  return(false);
  }
/**
 * Formats the DN as "firstlhs=firstrhs,secondlhs=secondrhs,..."
 */
public String toString()
  {
  // Every node, the last included, is followed by a comma, e.g. "a=1,b=2,"; the DN(String)
  // constructor skips that trailing empty segment.
  StringBuffer answer = new StringBuffer();
  for (DNNode<String, String> currNode: getNodes())
    {
    answer.append(currNode.LHS + '=' + currNode.RHS + ',');
    }
  return(answer.toString());
  }
public Object clone()
  {
  // Each node is cloned into a new queue, so adding or removing nodes on the copy leaves this DN's
  // queue unchanged.
  DN cloned = new DN();
  for (DNNode srcNode: this.getNodes())
    {
    @SuppressWarnings("unchecked")
         DNNode<String, String> newNode = (DNNode<String, String>) srcNode.clone();
    cloned.getNodes().add(newNode);
    }
  return cloned;
  }
/**
 * Returns the original range unchanged.
 */
public Range fillInHoles(Range originalRange) throws AggregationException
  {
 for (DNNode<String, String> node: getNodes())
   {
   String rhs = node.RHS;
   new StringTokenizer(rhs, "|");
  }
 return(originalRange);
}
}
