package org.dralevik.coltrane;

/**
 * A RuleSet whose target is the name of the class whose objects its rules fire on.
 */
public class ClassRuleSet<T, ConsequenceType, RuleType extends Rule> extends RuleSet<T, ConsequenceType, RuleType>
{
}
