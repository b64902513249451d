/*
 * Tests ActiveDataPortal, built inside probe beans whose environment entries choose its output and
 * input conduits, and PassiveDataPortal. The cases cover which conduit's answer wins, the fallback
 * to the context when no conduit is set, and the failure on an unknown class name.
 */
package org.dralevik.backbeat.dataportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;

import org.dralevik.Host;
import org.junit.Test;

public class DataPortalHostTest {

    /**
     * The portal is constructed inside the probe because its constructor reads that bean's
     * configuration, as the BadPortalProbe failure shows.
     */
    private static Object portalData(String inProbe, Object inContext) throws Exception {
        return Host.inBean(inProbe, () -> new ActiveDataPortal().getData(inContext));
    }

    @Test
    public void theOutputConduitAnswersFirst() throws Exception {
        // The output conduit's answer is the context upper-cased with a "!" added, as Host.Shout
        // does, so "x" becomes "X!".
        assertEquals("X!", portalData("ConfiguredProbe", "x"));
    }

    @Test
    public void theInputConduitAnswersWhenTheOutputConduitGivesNull() throws Exception {
        // FileOutputConduit writes the context into target/portal.txt and answers null;
        // FileInputConduit then opens the file the context names.
        BufferedReader read = (BufferedReader) portalData("FilePortalProbe", "target/portal.txt");
        assertEquals("target/portal.txt", read.readLine());
        read.close();
    }

    @Test
    public void withoutConduitsTheContextComesBack() throws Exception {
        assertEquals("context", portalData("BarePortalProbe", "context"));
    }

    @Test
    public void anUnknownConduitClassIsADataPortalException() throws Exception {
        // Construction itself fails, so the failure is captured inside the bean.
        assertEquals("DataPortalException: Unable to find OutputConduit class \"no.such.Conduit\"",
            Host.inBean("BadPortalProbe", () -> Host.failure(() -> new ActiveDataPortal())));
    }

    @Test
    public void aPassivePortalAnswersNull() throws Exception {
        assertNull(new PassiveDataPortal().getData("anything"));
    }
}
