package org.dralevik.coltrane;

/**
 * A rule fires on a context and reports what it found in RulesResults.
 */
public abstract class Rule<T, ConsequenceType>
{
  public Rule()
  {
  }

  /**
   * Evaluates the rule against the context.
   */
  public abstract RulesResults fire(T context);
}
