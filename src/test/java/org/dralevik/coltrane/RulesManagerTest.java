/*
 * Tests RulesManager and RuleSet with two small String rules: NotEmpty fails on "", and Short
 * fails above three characters. Through a rules base, the manager fires the rules registered for
 * the argument's class, and it fails in the constructor when the base names an unknown class.
 * RuleSet is tested directly in each of its three evaluation modes. Adding NotEmpty before Short
 * decides which rule a mode stops at.
 */
package org.dralevik.coltrane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesManagerTest {

    /** The library's caller: its own rules base, read relative to this class. */
    static class TestRules extends RulesManager {
        /**
         * The rules base is a resource name, such as "test-rules.xml", passed to the superclass's
         * constructor.
         */
        TestRules(String inRulesBase) {
            super(inRulesBase);
        }
    }

    public static class NotEmpty extends Rule<String, Object> {
        public RulesResults fire(String context) {
            RulesResults answer = new RulesResults();
            // A null context would throw here, since length() is called without a check.
            if (context.length() == 0) {
                answer.setFailed(true);
                answer.addMessage("empty");
            }
            return answer;
        }
    }

    public static class Short extends Rule<String, Object> {
        public RulesResults fire(String context) {
            RulesResults answer = new RulesResults();
            // Short marks failure only and adds no message; "abcd" (length 4) fails and "abc"
            // passes.
            answer.setFailed(context.length() > 3);
            return answer;
        }
    }

    @Test
    public void firesTheRulesOfTheObjectsClass() throws RulesException {
        RulesManager manager = new TestRules("test-rules.xml");
        // "abc" passes both rules. The two children show that the base registers two rules for
        // String.
        RulesResults valid = manager.fire("abc");
        assertEquals(2, valid.getChildren().size());
        assertTrue(valid.isValid());

        RulesResults failed = manager.fire("");
        assertFalse(failed.isValid());
        // The first child is NotEmpty's result, the rule that fails on "" and carries the message
        // "empty".
        RulesResults first = (RulesResults) failed.getChildren().iterator().next();
        assertTrue(first.getFailed());
        assertEquals("empty", first.getMessages().iterator().next());

        // No rules are registered for Integer, so the result has no children and counts as valid.
        RulesResults none = manager.fire(Integer.valueOf(1));
        assertEquals(0, none.getChildren().size());
        assertTrue(none.isValid());
    }

    @Test
    public void aRulesBaseNamingAnUnknownClassFailsTheConstructor() {
        try {
            new TestRules("unknown-rules.xml");
            throw new AssertionError("no IllegalStateException");
        } catch (IllegalStateException expected) {
            // The constructor loads every class that the base names, and reports a failure as an
            // IllegalStateException rather than a checked exception.
            assertEquals("unable to load class \"no.such.Type\"", expected.getMessage());
        }
    }

    @Test
    public void fireByAttributeNameRejectsANullName() {
        try {
            new TestRules("test-rules.xml").fireByAttributeName(null, "java.lang.String", "x");
            throw new AssertionError("no RulesException");
        } catch (RulesException expected) {
            assertTrue(expected.getMessage().contains("inAttributeName is null"));
        }
    }

    /**
     * A set built in the given mode, with NotEmpty added before Short, so the modes below stop at
     * a known rule.
     */
    private static RulesResults fire(int inMode, String inContext) {
        RuleSet<String, Object, Rule> set = new RuleSet<String, Object, Rule>(inMode);
        set.addRule(new NotEmpty());
        set.addRule(new Short());
        return set.fire(inContext);
    }

    @Test
    public void ruleSetModes() {
        // "" fails NotEmpty and passes Short; "abcd" passes NotEmpty and fails Short
        RulesResults untilSuccess = fire(RuleSet.EVALUATE_UNTIL_ONE_SUCCEEDS, "");
        // With "", NotEmpty fails and then Short succeeds, so both run and the set has not failed.
        assertFalse(untilSuccess.getFailed());
        assertEquals(2, untilSuccess.getChildren().size());

        // The set stops at NotEmpty's failure on "", so Short never runs and only one child is
        // recorded.
        RulesResults untilFailure = fire(RuleSet.EVALUATE_UNTIL_ONE_FAILS, "");
        assertTrue(untilFailure.getFailed());
        assertEquals(1, untilFailure.getChildren().size());

        // Both rules run on "abcd" even though Short fails.
        RulesResults all = fire(RuleSet.EVALUATE_ALL_ALWAYS, "abcd");
        assertEquals(2, all.getChildren().size());

        try {
            // A mode that matches none of the constants is refused when the set is constructed.
            new RuleSet<String, Object, Rule>(7);
            throw new AssertionError("no IllegalStateException");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown rule set behavior type"));
        }
    }
}
