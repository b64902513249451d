/*
 * Tests the entity side of the system. EntityFactory beans turn XML into entities or their keys,
 * and a queuing factory sends a failing element to its entry's exception queue. Inside
 * EntityProbe, transformers and a query retriever reach entities through the bean's home and
 * entity manager. Every factory is created through the factory helper, with the same blueprints
 * file.
 */
package org.dralevik.chambers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.rmi.PortableRemoteObject;

import org.dralevik.Host;
import org.dralevik.backbeat.transformer.IDToEntityTransformer;
import org.dralevik.backbeat.transformer.XMLToEntityTransformer;
import org.junit.Test;

public class ChambersHostTest {

    /**
     * The path is relative to the working directory, where the build copies test resources.
     */
    private static final String BLUEPRINTS = "target/test-classes/entity-blueprints.xml";

    /**
     * inBean is the "module/bean" part of the global name, such as "dralevik/EntityFactory". The
     * home is narrowed as a remote reference and then creates a factory from the blueprints.
     */
    private static EntityFactory factory(String inBean) throws Exception {
        return ((EntityFactoryHome) PortableRemoteObject.narrow(Host.lookup(
            "java:global/" + inBean + "!org.dralevik.chambers.EntityFactoryHome"), EntityFactoryHome.class)).create(BLUEPRINTS);
    }

    @Test
    public void theEntityFactoryConvertsXMLToEntitiesAndKeys() throws Exception {
        EntityFactory factory = factory("dralevik/EntityFactory");
        assertTrue(factory.ping());
        // convertToFullEntity returns the entity itself, while convertToEntity on the same XML
        // returns only its key, the isbn "1".
        Host.Book book = (Host.Book) factory.convertToFullEntity("<book isbn='1' title='Dune'/>");
        assertEquals("Dune", book.getTitle());
        assertEquals("1", factory.convertToEntity("<book isbn='1' title='Dune'/>"));
        // A non-ASCII isbn comes back unchanged as the key.
        assertEquals("Café", factory.convertToEntity("<book isbn='Café' title='Bösendorfer'/>"));
        // people are created through the entity's home, and come back as their keys
        assertEquals(Arrays.asList("ann", "bob"),
            factory.convertToEntity("<people><person id='ann' name='Ann'/><person id='bob' name='Bob'/></people>"));
    }

    @Test
    public void aFailingDocumentReachesItsEntrysExceptionQueue() throws Exception {
        Connection connection = Host.jms();
        try {
            // The exception queue is named directly as an ActiveMQQueue, not through a session.
            MessageConsumer exceptions = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                .createConsumer(new org.apache.activemq.command.ActiveMQQueue("PersonExceptions"));
            // a person without its mandatory name
            assertNull(factory("host/QueuingEntityFactory").convertToEntity("<people><person id='cy'/></people>"));
            // receive waits up to ten seconds. A null result would fail on the cast or on
            // getObject rather than at an assertion.
            ObjectMessage queued = (ObjectMessage) exceptions.receive(10000);
            // The queued text is the failing person element rewritten with double quotes, not the
            // single-quoted input.
            assertEquals("<person id=\"cy\"/>", queued.getObject());
        } finally {
            connection.close();
        }
    }

    @Test
    public void transformersAndRetrieversReachTheEntities() throws Exception {
        // EntityProbe's environment supplies the person home and the entity manager looked up
        // below.
        List<Object> answers = (List<Object>) Host.inBean("EntityProbe", () -> {
            Object book = new XMLToEntityTransformer().transform("<book isbn='2' title='Emma'/>");
            // a stream that has only part of the document ready at first
            Object streamed = new XMLToEntityTransformer().transform(new java.io.SequenceInputStream(
                new ByteArrayInputStream("<book isbn='5' ".getBytes()), new ByteArrayInputStream("title='Kim'/>".getBytes())));
            ((Host.PersonHome) new InitialContext().lookup("java:comp/env/ejb/home-interface-name")).create("dee", "Dee");
            // "dee" is first created through the person home, so the transformer can find the
            // entity by that key.
            Object dee = new IDToEntityTransformer().transform("dee");
            String wrongKey = Host.failure(() -> new IDToEntityTransformer().transform(Integer.valueOf(1)));
            EntityManager em = (EntityManager) new InitialContext().lookup("java:comp/env/persistence/entity-manager");
            em.persist(new Host.Book("3", "Ulysses"));
            em.persist(new Host.Book("4", "Walden"));
            // The flush writes both books before DynaQueryRetriever runs its query.
            em.flush();
            // 'U%' matches Ulysses and not Walden, so one book with isbn "3" is expected.
            Collection found = (Collection) new DynaQueryRetriever().retrieve("SELECT b FROM Book b WHERE b.title LIKE 'U%'");
            String notAQuery = Host.failure(() -> new DynaQueryRetriever().retrieve(Integer.valueOf(1)));
            return Arrays.asList(((Host.Book) book).getTitle(), ((Host.Book) streamed).getTitle(), ((Host.Person) dee).getName(), wrongKey,
                found.size(), ((Host.Book) found.iterator().next()).getIsbn(), notAQuery);
        });
        // The key-type failure quotes both class names, while the retriever's message wraps the
        // class name in single quotes.
        assertEquals(Arrays.asList("Emma", "Kim", "Dee", "TransformerException: Expected a \"java.lang.String\", found a \"java.lang.Integer\"",
            1, "3", "RetrieverException: Expected a String, received a 'java.lang.Integer'"), answers);
    }
}
