/*
 * Tests the supplier pipelines deployed in the host, reaching each one through Host as a local
 * home, a remote home, a JMS queue or a bean's environment. The synchronous tests compare the text
 * each pipeline returns, or the SupplierException it raises. The two queue tests both send to
 * FileAsynchQueue. One waits for the pipeline's file output, and the other waits for a rolled-back
 * message to reach the dead-letter queue.
 */
package org.dralevik.backbeat.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.rmi.PortableRemoteObject;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.util.ByteSequence;
import org.dralevik.Host;
import org.junit.Test;

public class SupplierHostTest {

    /**
     * The prefix ends with the package and a dot, so appending a home interface's simple name
     * gives a full global JNDI name, such as PIPELINE + "SessionSupplierHome".
     */
    private static final String PIPELINE = "java:global/host/PipelineSupplier!org.dralevik.backbeat.supplier.";

    @Test
    public void theLocalHomeRunsTheWholePipeline() throws Exception {
        LocalSessionSupplier supplier = ((LocalSessionSupplierHome) Host.lookup(PIPELINE + "LocalSessionSupplierHome")).create();
        // wrapped, shouted by the portal's conduit, wrapped again, validated, shouted by the forward conduit
        assertEquals("HELLO!!", supplier.acquireInformation("hello"));
        // the module's own SessionSupplier, whose pipeline is empty, answers the request itself
        assertEquals("plain", ((LocalSessionSupplierHome) Host.lookup(
            "java:global/dralevik/SessionSupplier!org.dralevik.backbeat.supplier.LocalSessionSupplierHome")).create()
            .acquireInformation("plain"));
    }

    @Test
    public void theRemoteHomeRunsItAndARejectionIsASupplierException() throws Exception {
        // The remote home is narrowed through PortableRemoteObject rather than cast, as the
        // RMI-IIOP contract requires for remote references.
        SessionSupplierHome home = (SessionSupplierHome) PortableRemoteObject.narrow(
            Host.lookup(PIPELINE + "SessionSupplierHome"), SessionSupplierHome.class);
        SessionSupplier supplier = home.create();
        // "hi" gains one "!" from each of the two shouting conduits, which gives "HI!!".
        assertEquals("HI!!", supplier.acquireInformation("hi"));
        try {
            // "no" is expected to be shouted to "NO!" and then refused by validation, so the
            // message names "rejected NO!".
            supplier.acquireInformation("no");
            // An AssertionError is not a SupplierException, so it passes the catch and fails the
            // test when nothing is thrown.
            throw new AssertionError("no SupplierException");
        } catch (SupplierException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("validation failed:rejected NO!"));
        }
    }

    @Test
    public void anObjectMessageOnItsQueueRunsAsynchSuppliersPipeline() throws Exception {
        File written = new File("target/asynch-supplier.txt");
        // Deleting the file first means a file left by an earlier run cannot satisfy the wait
        // below.
        written.delete();
        Connection connection = Host.jms();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(session.createQueue("FileAsynchQueue"));
            producer.send(session.createObjectMessage("queued request"));
        } finally {
            // The connection is closed once the message is sent; the listener consumes the message
            // on its own connection.
            connection.close();
        }
        // the pipeline's FileOutputConduit writes the request to the file
        for (int tries = 0; tries < 100 && !(written.exists() && written.length() > 0); tries++) {
            // Polling up to 100 times at 100 ms waits about ten seconds. The length check is there
            // because the file can exist before its text is written.
            Thread.sleep(100);
        }
        assertEquals("queued request", new String(Files.readAllBytes(written.toPath())));
    }

    @Test
    public void aMessageThatCannotBeReadIsRolledBack() throws Exception {
        Connection connection = Host.jms();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The cast to ActiveMQObjectMessage allows raw content to be set. Three arbitrary
            // bytes are not a serialized object, so reading the object on the consumer side fails.
            ActiveMQObjectMessage unreadable = (ActiveMQObjectMessage) session.createObjectMessage();
            unreadable.setContent(new ByteSequence(new byte[] { 1, 2, 3 }));
            session.createProducer(session.createQueue("FileAsynchQueue")).send(unreadable);
            // rolled back rather than consumed, it ends on the dead-letter queue
            assertNotNull(session.createConsumer(session.createQueue("ActiveMQ.DLQ")).receive(10000));
        } finally {
            connection.close();
        }
    }

    @Test
    public void aQSupplierIsConfiguredFromTheBeansEnvironment() throws Exception {
        // inBean runs the lambda inside the ConfiguredProbe bean, so the java:comp/env entries
        // that configure reads are that bean's entries.
        assertEquals("HEY!", Host.inBean("ConfiguredProbe", () -> {
            QSupplier supplier = new QSupplier();
            // configure is called before acquireInformation, so the supplier's pipeline comes from
            // the environment; the expected "HEY!" has a single shout.
            EJBSupplierConfigurator.configure(supplier);
            return supplier.acquireInformation("hey");
        }));
    }
}
