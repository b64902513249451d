/*
 * Tests the Player entry point and how Monk handles a missing composition file. Player.main prints
 * to System.out, so the first test swaps in a buffer and restores the original stream in a finally
 * block, even if main throws.
 */
package org.dralevik.backbeat.composition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.dralevik.monk.Monk;
import org.dralevik.monk.MonkException;
import org.junit.Test;

public class PlayerTest {

    @Test
    public void playsTheShippedCompositionThroughBothPassages() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            Player.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The whole buffer is the assertion message, so a mismatch shows everything Player
        // printed.
        assertTrue(buffer.toString(), buffer.toString().contains("The answer is [2]This is a test]1["));
    }

    @Test
    public void aMissingCompositionFileIsAMonkException() throws MonkException {
        Monk monk = Monk.createMonk("c:/config/dralevik-blueprints.xml");
        try {
            monk.create("c:/dralevik/missing.xml");
            throw new AssertionError("no MonkException");
        } catch (MonkException expected) {
            // The message names the exact path that was asked for.
            assertEquals("Unable to locate a file named 'c:/dralevik/missing.xml'", expected.getMessage());
        }
    }
}
