/*
 * Checks that JNDIArranger, run inside CompositionProbe, maps each requested name to its bound
 * value, and keeps an unbound name as a key whose value is null.
 */
package org.dralevik.ellington;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.dralevik.Host;
import org.junit.Test;

public class JNDIArrangerTest {

    @Test
    public void boundNamesGiveTheirValuesAndAMissingOneANullEntry() throws Exception {
        Map<String, Object> arranged = (Map<String, Object>) Host.inBean("CompositionProbe",
            () -> new JNDIArranger().arrange(new String[] { "passage-1", "absent" }));
        assertEquals("first", arranged.get("passage-1"));
        // containsKey tells a null entry apart from an absent key, which get alone cannot.
        assertTrue(arranged.containsKey("absent"));
        assertNull(arranged.get("absent"));
    }
}
