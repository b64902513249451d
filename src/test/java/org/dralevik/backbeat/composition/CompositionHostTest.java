/*
 * Tests compositions that Monk builds from an XML blueprint, and passages that delegate to an
 * implementation. The first test runs inside the CompositionProbe bean, so java:comp/env lookups
 * resolve against that bean's environment entries. The second test runs outside the container.
 */
package org.dralevik.backbeat.composition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.dralevik.Host;
import org.dralevik.backbeat.transformer.StringReverser;
import org.dralevik.monk.Monk;
import org.junit.Test;

public class CompositionHostTest {

    /** The bandstand element gives the passage its composition's bandstand before the injections. */
    private static final String J2EE_COMPOSITION =
        "<composition name='j2ee' description='resources from JNDI' env-name='J2EE'><passages>"
        + "<passage name='p1' order='1' class-name='org.dralevik.backbeat.transformer.StringReverser'"
        + " method-arg-type-name='java.lang.String'><bandstand/><injections>"
        + "<resource-injection setter-name='setMethodName' resource-name='java:comp/env/passage-method'/>"
        + "<string-injection setter-name='setPrefix' value='&gt;'/>"
        + "</injections></passage></passages></composition>";

    @Test
    public void aJ2EECompositionResolvesItsResourcesThroughJNDI() throws Exception {
        // Both results are gathered inside the bean and answered as one list, because the
        // bandstand lookups need that bean's naming environment.
        List<Object> answers = (List<Object>) Host.inBean("CompositionProbe", () -> {
            Composition composition = (Composition) Monk.createMonk("c:/config/dralevik-blueprints.xml")
                .create(new ByteArrayInputStream(J2EE_COMPOSITION.getBytes()));
            return Arrays.asList(composition.play("abc"), composition.getBandstand().orderedLookup("java:comp/env/passage"));
        });
        // The expected >cba is abc reversed, with the '>' from the string-injection placed in
        // front.
        assertEquals(">cba", answers.get(0));
        // The test expects orderedLookup to answer two values, first then second, in that order.
        assertEquals(Arrays.asList("first", "second"), answers.get(1));
    }

    @Test
    public void aDelegateWrapsTheObjectItIsGiven() {
        StringReverser reverser = new StringReverser();
        PassageDelegate passage = new PassageDelegate(reverser);
        // Once the method name and argument type are set, play on the delegate calls the
        // reverser's play with a String.
        passage.setMethodName("play");
        passage.setMethodArgTypeName("java.lang.String");
        assertSame(reverser, passage.getImplementation());
        assertEquals("cba", passage.play("abc"));
    }
}
