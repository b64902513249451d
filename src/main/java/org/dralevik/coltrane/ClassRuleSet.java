package org.dralevik.coltrane;

/**
 * A RuleSet whose target is the name of the class whose objects its rules fire on.
 */
public class ClassRuleSet<T, C, R extends Rule> extends RuleSet<T, C, R>
{
}
